package com.fenmero.app.contents;

//		 * <fenmero-whitelist>
//		 * 	<allowed [format="..."]>
//		 * 	</allowed>
//		 *  <rules [scope="***"] [api="..."] [param="..."]>
//		 *    <allowed [format="..."]>
//		 *    </allowed>
//		 *  </rules>
//		 * </fenmero-whitelist>
enum Whitelist$WhiteListXmlParsingStage {
    WHITELIST_XML_PARSING_STAGE_ROOT,
    WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST,
    WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED,
    WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES,
    WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED;
}
