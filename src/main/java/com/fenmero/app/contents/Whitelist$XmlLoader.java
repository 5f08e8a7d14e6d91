package com.fenmero.app.contents;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Whitelist$XmlLoader {
    private final Whitelist whitelist;
    final XmlPullParser parser;
    StringBuilder text = null;
    Whitelist$WhitelistScope scope = Whitelist$WhitelistScope.SCOPE_DEFAULT;
    String api = null;
    String param = null;
    Whitelist$WhitelistFormat format = Whitelist$WhitelistFormat.FORMAT_WILDCARDS;
    Whitelist$WhiteListXmlParsingStage stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;

    Whitelist$XmlLoader(Whitelist whitelist) {
        this.whitelist = whitelist;
        this.parser = Xml.newPullParser();
    }

    private void onStartTag() {
        String name = this.parser.getName().trim();
        this.text = new StringBuilder();
        switch (this.stage) {
            case WHITELIST_XML_PARSING_STAGE_ROOT:
                if ("fenmero-whitelist".equalsIgnoreCase(name)) {
                    this.stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST;
                    return;
                }
                return;
            case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST:
                if ("allowed".equalsIgnoreCase(name)) {
                    this.scope = Whitelist$WhitelistScope.SCOPE_DEFAULT;
                    this.api = null;
                    this.param = null;
                    String attrFormat = this.parser.getAttributeValue(null, "format");
                    this.format = attrFormat == null ? Whitelist$WhitelistFormat.FORMAT_WILDCARDS : Whitelist$WhitelistFormat.FORMAT_REGEXP;
                    this.stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED;
                    return;
                } else if ("rules".equalsIgnoreCase(name)) {
                    String attrScope = this.parser.getAttributeValue(null, "scope");
                    this.scope = Whitelist$WhitelistScope.SCOPE_DEFAULT.value.equalsIgnoreCase(attrScope) ? Whitelist$WhitelistScope.SCOPE_DEFAULT : Whitelist$WhitelistScope.SCOPE_LAUNCH_URL.value.equalsIgnoreCase(attrScope) ? Whitelist$WhitelistScope.SCOPE_LAUNCH_URL : Whitelist$WhitelistScope.SCOPE_LAUNCH_BROWSER.value.equalsIgnoreCase(attrScope) ? Whitelist$WhitelistScope.SCOPE_LAUNCH_BROWSER : Whitelist$WhitelistScope.SCOPE_LAUNCH_WEBVIEW.value.equalsIgnoreCase(attrScope) ? Whitelist$WhitelistScope.SCOPE_LAUNCH_WEBVIEW : Whitelist$WhitelistScope.SCOPE_LAUNCH_TAB.value.equalsIgnoreCase(attrScope) ? Whitelist$WhitelistScope.SCOPE_LAUNCH_TAB : Whitelist$WhitelistScope.SCOPE_URLSCHEME.value.equalsIgnoreCase(attrScope) ? Whitelist$WhitelistScope.SCOPE_URLSCHEME : Whitelist$WhitelistScope.SCOPE_API.value.equalsIgnoreCase(attrScope) ? Whitelist$WhitelistScope.SCOPE_API : Whitelist$WhitelistScope.SCOPE_DEFAULT;
                    if (Whitelist$WhitelistScope.SCOPE_API == this.scope) {
                        this.api = this.parser.getAttributeValue(null, "api");
                        this.param = this.parser.getAttributeValue(null, "param");
                    } else {
                        this.api = null;
                        this.param = null;
                    }
                    this.stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES;
                    return;
                } else {
                    return;
                }
            case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES:
                if ("allowed".equalsIgnoreCase(name)) {
                    String attrFormat = this.parser.getAttributeValue(null, "format");
                    this.format = attrFormat == null ? Whitelist$WhitelistFormat.FORMAT_WILDCARDS : Whitelist$WhitelistFormat.FORMAT_REGEXP;
                    this.stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void onEndTag() {
        if (this.text != null) {
            String t = this.text.toString();
            switch (this.stage) {
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED:
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED:
                    if (Whitelist$WhitelistScope.SCOPE_API == this.scope && this.api != null) {
                        this.api = this.api.toLowerCase(Locale.getDefault());
                        StringBuilder key = new StringBuilder(this.api);
                        if (this.param != null) {
                            this.param = this.param.toLowerCase(Locale.getDefault());
                            key.append('.').append(this.param);
                        }
                        Vector<Whitelist$WhitelistRule> rules = this.whitelist.rulesByApi.get(key.toString());
                        if (rules == null) {
                            rules = new Vector<>();
                            this.whitelist.rulesByApi.put(key.toString(), rules);
                        }
                        Whitelist$WhitelistRule rule = new Whitelist$WhitelistRule(this.scope, key.toString(), t, this.format);
                        rules.add(rule);
                    } else {
                        Vector<Whitelist$WhitelistRule> rules = this.whitelist.rulesByScope.get(this.scope);
                        if (rules == null) {
                            rules = new Vector<>();
                            this.whitelist.rulesByScope.put(this.scope, rules);
                        }
                        Whitelist$WhitelistRule rule = new Whitelist$WhitelistRule(this.scope, t, this.format);
                        rules.add(rule);
                    }
                    break;
                default:
                    break;
            }
            this.text = null;
        }
        switch (this.stage) {
            case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST:
                this.stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
                return;
            case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES:
                this.stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST;
                return;
            case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED:
                this.stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST;
                return;
            case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED:
                this.stage = Whitelist$WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES;
                return;
            default:
                return;
        }
    }

    private void onText() {
        String text = this.parser.getText();
        if (text != null && this.text != null) {
            this.text.append(text);
        }
    }

    final void parse(File file) {
        this.whitelist.rulesByScope.clear();
        this.whitelist.rulesByApi.clear();
        Reader reader = null;
        boolean failed = false;
        try {
            reader = new FileReader(file);
            this.parser.setInput(reader);
            for (int event = this.parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = this.parser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        onStartTag();
                        break;
                    case XmlPullParser.END_TAG:
                        onEndTag();
                        break;
                    case XmlPullParser.TEXT:
                        onText();
                        break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            failed = true;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // A missing or broken file leaves no rules behind.
        if (failed) {
            this.whitelist.rulesByScope.clear();
            this.whitelist.rulesByApi.clear();
        }
        Vector<Whitelist$WhitelistRule> rules = this.whitelist.rulesByScope.get(Whitelist$WhitelistScope.SCOPE_DEFAULT);
        if (rules == null || rules.size() == 0) {
            if (rules == null) {
                rules = new Vector<>();
            }
            rules.add(new Whitelist$WhitelistRule(Whitelist$WhitelistScope.SCOPE_DEFAULT, "*", Whitelist$WhitelistFormat.FORMAT_WILDCARDS));
            this.whitelist.rulesByScope.put(Whitelist$WhitelistScope.SCOPE_DEFAULT, rules);
        }
    }
}
