/*
 * Decides whether a URL may be used for a given API call or launch scope, using allow rules read
 * from an XML config file. loadConfig has XmlLoader parse the file into two maps: one keyed by
 * scope, and one keyed by lowercased api name with an optional param appended. It then records the
 * app's files, cache, external and web-root directory paths. The isAllowed methods first rewrite
 * file URIs under those directories into the app schemes, then pick the most specific rule list
 * and accept the URL as soon as one WhitelistRule matches. Until loadConfig has run both maps are
 * empty, and every check passes.
 */
package com.fenmero.app.contents;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final public class Whitelist
{
    /**
     * Prefixes that mapFileUri rewrites file paths into. A condition written with one of them
     * matches files below that directory wherever the directory lies on the device.
     */
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_LOCAL        = "local://"       ;
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_FILE         = "app-file://"    ;
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_EXT_FILE     = "app-ext-file://";
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_CACHE        = "app-cache://"   ;
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_EXT_CACHE    = "app-ext-cache://";
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_FENMERO     = "fenmero-api://";

    /**
     * Api names for isAllowedForApi. Rule lookup is an exact match on the lowercased name, so
     * rules for fenmero.media are not consulted for fenmero.media.player; that call falls back to
     * the api-scope or default rules instead.
     */
    final public static String API_MEDIA                                      = "fenmero.media";
    final public static String API_MEDIA_PLAYER                               = "fenmero.media.player";
    final public static String API_MEDIA_RECORDER                             = "fenmero.media.recorder";
    final public static String API_HTTP_GET                                   = "fenmero.http.get";
    final public static String API_HTTP_POST                                  = "fenmero.http.post";
    final public static String API_FILETRANSFER_UPLOAD                        = "fenmero.filetransfer.upload";
    final public static String API_FILETRANSFER_DOWNLOAD                      = "fenmero.filetransfer.download";
    final public static String API_DIRECTORYENTRY                             = "fenmero.directoryentry";
    final public static String API_DIRECTORYENTRY_GETFILE                     = "fenmero.directoryentry.getfile";
    final public static String API_DIRECTORYENTRY_GETDIRECTORY                = "fenmero.directoryentry.getdirectory";
    final public static String API_DIRECTORYENTRY_REMOVE                      = "fenmero.directoryentry.remove";
    final public static String API_DIRECTORYENTRY_MOVETO                      = "fenmero.directoryentry.moveto";
    final public static String API_DIRECTORYENTRY_COPYTO                      = "fenmero.directoryentry.copyto";
    final public static String API_DIRECTORYREADER                            = "fenmero.directoryreader";
    final public static String API_FILEENTRY                                  = "fenmero.fileentry";
    final public static String API_FILEENTRY_REMOVE                           = "fenmero.fileentry.remove";
    final public static String API_FILEENTRY_MOVETO                           = "fenmero.fileentry.moveto";
    final public static String API_FILEENTRY_COPYTO                           = "fenmero.fileentry.copyto";
    final public static String API_FILEREADER                                 = "fenmero.filereader";
    final public static String API_FILEWRITER                                 = "fenmero.filewriter";
    final public static String API_LAUNCHER_URLSCHEME                         = "fenmero.launcher.urlscheme";
    final public static String API_LAUNCHER_WEBVIEW                           = "fenmero.launcher.webview";
    final public static String API_CAMERA_SAVETOPHOTOALBUM                    = "fenmero.camera.savetophotoalbum";
    final public static String API_LOCALNOTIFICATION_SCHEDULE                 = "fenmero.localnotification.schedule";
    final public static String API_UTILITIES_DOWNLOAD                         = "fenmero.utilities.download";
    final public static String API_UTILITIES_UNZIP                            = "fenmero.utilities.unzip"; 
    final public static String API_GAMESOUND_LOADSE                           = "fenmero.gamesound.loadse"; 
    final public static String API_GAMESOUND_LOADBGM                          = "fenmero.gamesound.loadbgm"; 
    final public static String API_VIDEO_PLAY                                 = "fenmero.video.play"; 
    
    /**
     * Only the first list found is tried, in this order: api.param, then api alone, then the
     * api-scope list, then the default list. If that list has rules but none matches, the answer
     * is false without trying broader lists. Example: api "fenmero.http.get" with param "Img"
     * tries the key "fenmero.http.get.img" first, and "fenmero.http.get" only if that key has no
     * rules. A null url passes any rule, since WhitelistRule.matches accepts null.
     */
    public boolean isAllowedForApi(String url, String api, String apiParam)
    {
        if (null != url) url = mapFileUri(url);
        
        Vector<WhitelistRule> rules = null;
        if (null != api)
        {
            api = api.toLowerCase(Locale.getDefault());
            
            if (null != apiParam)
            {
                String key = api + "." + apiParam.toLowerCase(Locale.getDefault());
                rules = this.rulesByApi.get(key);
                if (null != rules)
                {
                    // Api rules store the full key as their api, so the prefix test in
                    // matchesScopeApi needs the key rather than the bare api name.
                    api = key;
                }
            }
            
            if (null == rules)
            {
                rules = this.rulesByApi.get(api);
            }
        }
        
        // With no api-specific rules, the rules from <rules scope="api"> without an api attribute
        // apply, or else the default ones.
        if (null == rules)
        {
            Vector<WhitelistRule> scopeRules = this.rulesByScope.get(WhitelistScope.SCOPE_API);
            if (null == scopeRules)
            {
                scopeRules = this.rulesByScope.get(WhitelistScope.SCOPE_DEFAULT);
                // Only a whitelist with no rules at all allows everything. Once parse has run, the
                // default list always exists, so this never returns after loadConfig.
                if (null == scopeRules && this.rulesByScope.size() == 0) return true;
            }
            
            if (null != scopeRules)
            {
                for (WhitelistRule rule : scopeRules)
                {
                    if (rule.matches(url) == true) return true;
                }
            }
        }
        else
        {
            // Every rule here has scope api and an api equal to the lookup key, so matchesScopeApi
            // comes down to matching the url.
            for (WhitelistRule rule : rules)
            {
                if (rule.matchesScopeApi(api, url) == true) return true;
            }
        }
        
        return false;
    }
    
    /**
     * Passing null for scopeApi skips the api lists and checks the api-scope or default rules.
     */
    public boolean isAllowed(String url, String scopeApi)
    {
        return isAllowedForApi(url, scopeApi, null);
    }

    /**
     * A launch or url-scheme scope uses its own list, or the default list if it has none. The api
     * scope is handed to isAllowed with no api, so it gets the api-scope-then-default fallback. A
     * scope with no list and no default list is refused unless the whitelist is entirely empty.
     */
    public boolean isAllowedInScope(String url, WhitelistScope scope)
    {
        if (WhitelistScope.SCOPE_API == scope)
        {
            return this.isAllowed(url, null);
        }
        else
        {
            Vector<WhitelistRule> scopeRules = this.rulesByScope.get(scope);
            if (null == scopeRules)
            {
                scopeRules = this.rulesByScope.get(WhitelistScope.SCOPE_DEFAULT);
                if (null == scopeRules && this.rulesByScope.size() == 0) return true;
            }
                
            if (null == scopeRules) return false;
            
            if (null != url) url = mapFileUri(url);
            
            for (WhitelistRule rule : scopeRules)
            {
                if (rule.matches(url) == true) return true;
            }
            
            return false;
        }
    }
    
    // Maps file URIs below the known app directories onto the whitelist's own schemes.
    private String mapFileUri(String url)
    {
        if (null == url) return url;
        
        Uri uri = Uri.parse(url);
        if (null != uri && "file".equalsIgnoreCase(uri.getScheme()) == true)
        {
            String filePath = uri.getPath();
            if (null != filePath)
            {
                // parent-directory segments are resolved first, so a path that climbs out of a directory is not mapped into it
                filePath = new File(filePath).toPath().normalize().toString() + (filePath.endsWith("/") ? "/" : "");
                if (null != this.webRootPath && filePath.startsWith(this.webRootPath) == true)
                    return FENMERO_WHITELIST_URI_SCHEME_APP_LOCAL + filePath.substring(this.webRootPath.length());
                if (null != this.filesDirPath && filePath.startsWith(this.filesDirPath) == true)
                    return FENMERO_WHITELIST_URI_SCHEME_APP_FILE + filePath.substring(this.filesDirPath.length());
                if (null != this.externalFilesDirPath && filePath.startsWith(this.externalFilesDirPath) == true)
                    return FENMERO_WHITELIST_URI_SCHEME_APP_EXT_FILE + filePath.substring(this.externalFilesDirPath.length());
                if (null != this.cacheDirPath && filePath.startsWith(this.cacheDirPath) == true)
                    return FENMERO_WHITELIST_URI_SCHEME_APP_CACHE + filePath.substring(this.cacheDirPath.length());
                if (null != this.externalCacheDirPath && filePath.startsWith(this.externalCacheDirPath) == true)
                    return FENMERO_WHITELIST_URI_SCHEME_APP_EXT_CACHE + filePath.substring(this.externalCacheDirPath.length());
            }
        }
        // Non-file URIs and file paths outside these directories come back unchanged.
        return url;
    }
    
    // Turns a wildcard condition into a regular expression from the URL's start ('?' = one character, '*' = any run up to a '/').
    static String toPattern(WhitelistFormat format, String condition)
    {
        // The condition gets the same normalisation that matches applies to the url, so http(s)
        // scheme and host compare in one case.
        condition = normalizeUri(format, condition);
        if (WhitelistFormat.FORMAT_REGEXP == format)
        {
            return condition;
        }
        else
        {
            return "^" + condition.replace(".", "\\.").replace("?", ".{1}").replace("*", "[^/]*?");
        }
    }
    
    // Upper-cases scheme and host of http(s) URIs so that both sides compare alike.
    static String normalizeUri(WhitelistFormat format, String condition)
    {
        // Regexp conditions, and urls tested against them, keep their case as written.
        if (WhitelistFormat.FORMAT_REGEXP == format) return condition;
        
        Uri uri = Uri.parse(condition);
        String scheme = uri.getScheme();
        
        if ("http".equalsIgnoreCase(scheme) == true || "https".equalsIgnoreCase(scheme) == true)
        {
            String host = uri.getHost();
            if (null != host)
            {
                Uri.Builder builder = uri.buildUpon();
                builder.scheme(uri.getScheme().toUpperCase(Locale.getDefault()));
                builder.authority(uri.getAuthority().replace(uri.getHost(), uri.getHost().toUpperCase(Locale.getDefault())));
                uri = builder.build();
                if (null != uri)
                {
                    return uri.toString();
                }
            }
        }
        
        // Other schemes, and http(s) URIs without a host, are returned as given and compare with
        // exact case.
        return condition;
    }

    /**
     * Both rule maps stay empty until loadConfig; contentsName is kept so the web root can be
     * found then.
     */
    Whitelist(String contentsName)
    {
        this.contentsName = contentsName;
    }
    
    /**
     * parse clears both maps before reading, so calling this again replaces the rules rather than
     * adding to them. The directory paths are then reset and recomputed, each ending in '/'. A
     * directory the Context returns as null leaves its path null, and that prefix is never mapped.
     */
    final void loadConfig(Context context, File configFile)
    {
        XmlLoader loader = new XmlLoader(this);
        loader.parse(configFile);
        
        this.webRootPath = null;
        this.filesDirPath = null;
        this.externalFilesDirPath = null;
        this.cacheDirPath = null;
        this.externalCacheDirPath = null;
        
        File dir;
        
        dir = context.getFilesDir();
        if (null != dir) this.filesDirPath = Uri.fromFile(dir).getPath() + "/";
        
        dir = context.getExternalFilesDir(null);
        if (null != dir) this.externalFilesDirPath = Uri.fromFile(dir).getPath() + "/";

        dir = context.getCacheDir();
        if (null != dir) this.cacheDirPath = Uri.fromFile(dir).getPath() + "/";

        dir = context.getExternalCacheDir();
        if (null != dir) this.externalCacheDirPath = Uri.fromFile(dir).getPath() + "/";

        dir = ContentsManager.getInstance().getExtractedDir(context, this.contentsName);
        if (null != dir) this.webRootPath = Uri.fromFile(dir).getPath() + "/web/";
    }
    
    /**
     * Absolute path prefixes ending in '/', or null when unknown; only mapFileUri reads them.
     */
    private String webRootPath;
    private String filesDirPath;
    private String externalFilesDirPath;
    private String cacheDirPath;
    private String externalCacheDirPath;
    
    final private String contentsName;
    /**
     * Default, launch and url-scheme rules, plus api-scope rules without an api attribute. After
     * parse the SCOPE_DEFAULT list is never empty.
     */
    final HashMap<WhitelistScope, Vector<WhitelistRule>> rulesByScope = new HashMap<WhitelistScope, Vector<WhitelistRule>>();
    /**
     * Api rules keyed by the lowercased api, with "." and the lowercased param appended when a
     * param is given, e.g. "fenmero.http.get.img".
     */
    final HashMap<String, Vector<WhitelistRule>> rulesByApi = new HashMap<String, Vector<WhitelistRule>>();

    /**
     * value is the text the scope attribute is compared with, ignoring case.
     */
    public enum WhitelistScope {
        SCOPE_DEFAULT("default"),
        SCOPE_LAUNCH_URL("launch_url"),
        SCOPE_LAUNCH_BROWSER("launch_browser"),
        SCOPE_LAUNCH_WEBVIEW("launch_webview"),
        SCOPE_LAUNCH_TAB("launch_tab"),
        SCOPE_URLSCHEME("urlscheme"),
        SCOPE_API("api");

        public final String value;

        WhitelistScope(String v) {
            this.value = v;
        }
    }

    /**
     * Wildcard patterns are anchored at the start and tested with find(). Regexps are used as
     * written and must match the whole url. A format attribute of any value selects FORMAT_REGEXP;
     * only its absence gives FORMAT_WILDCARDS.
     */
    enum WhitelistFormat {
        FORMAT_WILDCARDS,
        FORMAT_REGEXP;
    }

    //		 * <fenmero-whitelist>
    //		 * 	<allowed [format="..."]>
    //		 * 	</allowed>
    //		 *  <rules [scope="***"] [api="..."] [param="..."]>
    //		 *    <allowed [format="..."]>
    //		 *    </allowed>
    //		 *  </rules>
    //		 * </fenmero-whitelist>
    enum WhiteListXmlParsingStage {
        /**
         * Recognised start tags move one level down the layout above, and every end tag moves one
         * level up.
         */
        WHITELIST_XML_PARSING_STAGE_ROOT,
        WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST,
        WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED,
        WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES,
        WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED;
    }

    /**
     * The pattern is derived once, when the rule is built; api is null for scope rules and the
     * full key for api rules.
     */
    static class WhitelistRule {
        private final String api;
        private final WhitelistFormat format;
        private final String pattern;
        private final WhitelistScope scope;

        /**
         * Used for scope lists; a null api lets matchesScopeApi accept any api name.
         */
        WhitelistRule(WhitelistScope scope, String condition, WhitelistFormat format) {
            this.scope = scope;
            this.api = null;
            this.pattern = Whitelist.toPattern(format, condition);
            this.format = format;
        }

        WhitelistRule(WhitelistScope scope, String api, String condition, WhitelistFormat format) {
            this.scope = scope;
            this.api = api;
            this.pattern = Whitelist.toPattern(format, condition);
            this.format = format;
        }

        final boolean matches(String url) {
            if (url == null) {
                return true;
            }
            if ("local".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                return true;
            }
            // The pattern is compiled here on each call, so an invalid regexp condition only
            // surfaces when Pattern.compile throws during a check.
            Matcher m = Pattern.compile(this.pattern).matcher(Whitelist.normalizeUri(this.format, url));
            if (WhitelistFormat.FORMAT_WILDCARDS == this.format) {
                return m.find();
            }
            return m.matches();
        }

        /**
         * True only for an api-scope rule whose api is null or a prefix of scopeApi, and whose
         * condition matches the url.
         */
        final boolean matchesScopeApi(String scopeApi, String url) {
            return WhitelistScope.SCOPE_API == this.scope && (this.api == null || (scopeApi != null && scopeApi.startsWith(this.api))) && matches(url);
        }

        @Override
        public String toString() {
            // Shows the derived pattern, not the condition text from the file.
            if (TextUtils.isEmpty(this.api)) {
                return "scope=" + this.scope + ", condition=" + this.pattern;
            }
            return "scope=" + this.scope + ", api=" + this.api + ", condition=" + this.pattern;
        }
    }

    /**
     * Pull-parser state machine that fills the owning Whitelist's maps. scope, api, param and
     * format hold the enclosing elements' attributes and are read when an allowed element closes;
     * text collects that element's character data.
     */
    static class XmlLoader {
        private final Whitelist whitelist;
        final XmlPullParser parser;
        StringBuilder text = null;
        WhitelistScope scope = WhitelistScope.SCOPE_DEFAULT;
        String api = null;
        String param = null;
        WhitelistFormat format = WhitelistFormat.FORMAT_WILDCARDS;
        WhiteListXmlParsingStage stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;

        XmlLoader(Whitelist whitelist) {
            this.whitelist = whitelist;
            this.parser = Xml.newPullParser();
        }

        /**
         * Every start tag opens a fresh text buffer, so text before a child element is dropped. A
         * top-level allowed resets scope to default and clears api and param. An allowed inside
         * rules keeps the rules element's scope, api and param and sets only its own format.
         * Unrecognised elements leave the stage as it is.
         */
        private void onStartTag() {
            String name = this.parser.getName().trim();
            this.text = new StringBuilder();
            switch (this.stage) {
                case WHITELIST_XML_PARSING_STAGE_ROOT:
                    if ("fenmero-whitelist".equalsIgnoreCase(name)) {
                        this.stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST;
                        return;
                    }
                    return;
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST:
                    if ("allowed".equalsIgnoreCase(name)) {
                        this.scope = WhitelistScope.SCOPE_DEFAULT;
                        this.api = null;
                        this.param = null;
                        String attrFormat = this.parser.getAttributeValue(null, "format");
                        this.format = attrFormat == null ? WhitelistFormat.FORMAT_WILDCARDS : WhitelistFormat.FORMAT_REGEXP;
                        this.stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED;
                        return;
                    } else if ("rules".equalsIgnoreCase(name)) {
                        String attrScope = this.parser.getAttributeValue(null, "scope");
                        // Compares the scope attribute with each enum value in turn, ignoring
                        // case; a missing or unknown value gives SCOPE_DEFAULT. Example:
                        // "Launch_Webview" gives SCOPE_LAUNCH_WEBVIEW.
                        this.scope = WhitelistScope.SCOPE_DEFAULT.value.equalsIgnoreCase(attrScope) ? WhitelistScope.SCOPE_DEFAULT : WhitelistScope.SCOPE_LAUNCH_URL.value.equalsIgnoreCase(attrScope) ? WhitelistScope.SCOPE_LAUNCH_URL : WhitelistScope.SCOPE_LAUNCH_BROWSER.value.equalsIgnoreCase(attrScope) ? WhitelistScope.SCOPE_LAUNCH_BROWSER : WhitelistScope.SCOPE_LAUNCH_WEBVIEW.value.equalsIgnoreCase(attrScope) ? WhitelistScope.SCOPE_LAUNCH_WEBVIEW : WhitelistScope.SCOPE_LAUNCH_TAB.value.equalsIgnoreCase(attrScope) ? WhitelistScope.SCOPE_LAUNCH_TAB : WhitelistScope.SCOPE_URLSCHEME.value.equalsIgnoreCase(attrScope) ? WhitelistScope.SCOPE_URLSCHEME : WhitelistScope.SCOPE_API.value.equalsIgnoreCase(attrScope) ? WhitelistScope.SCOPE_API : WhitelistScope.SCOPE_DEFAULT;
                        // api and param are kept only for api scope, so other scopes never route
                        // their rules into rulesByApi.
                        if (WhitelistScope.SCOPE_API == this.scope) {
                            this.api = this.parser.getAttributeValue(null, "api");
                            this.param = this.parser.getAttributeValue(null, "param");
                        } else {
                            this.api = null;
                            this.param = null;
                        }
                        this.stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES;
                        return;
                    } else {
                        return;
                    }
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES:
                    if ("allowed".equalsIgnoreCase(name)) {
                        String attrFormat = this.parser.getAttributeValue(null, "format");
                        this.format = attrFormat == null ? WhitelistFormat.FORMAT_WILDCARDS : WhitelistFormat.FORMAT_REGEXP;
                        this.stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        /**
         * Turns the buffered text into a rule when an allowed element closes, then moves the stage
         * up one level.
         */
        private void onEndTag() {
            if (this.text != null) {
                // The text is used without trimming, so any surrounding whitespace becomes part of
                // the condition.
                String condition = this.text.toString();
                switch (this.stage) {
                    case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED:
                    case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED:
                        // An api-scope rule with an api attribute goes into rulesByApi under the
                        // lowercased key. Api-scope rules without one, and all other scopes, go
                        // into rulesByScope.
                        if (WhitelistScope.SCOPE_API == this.scope && this.api != null) {
                            this.api = this.api.toLowerCase(Locale.getDefault());
                            StringBuilder key = new StringBuilder(this.api);
                            if (this.param != null) {
                                this.param = this.param.toLowerCase(Locale.getDefault());
                                key.append('.').append(this.param);
                            }
                            Vector<WhitelistRule> rules = this.whitelist.rulesByApi.get(key.toString());
                            if (rules == null) {
                                rules = new Vector<>();
                                this.whitelist.rulesByApi.put(key.toString(), rules);
                            }
                            WhitelistRule rule = new WhitelistRule(this.scope, key.toString(), condition, this.format);
                            rules.add(rule);
                        } else {
                            Vector<WhitelistRule> rules = this.whitelist.rulesByScope.get(this.scope);
                            if (rules == null) {
                                rules = new Vector<>();
                                this.whitelist.rulesByScope.put(this.scope, rules);
                            }
                            WhitelistRule rule = new WhitelistRule(this.scope, condition, this.format);
                            rules.add(rule);
                        }
                        break;
                    default:
                        break;
                }
                // With the buffer cleared, onText ignores character data between this end tag and
                // the next start tag.
                this.text = null;
            }
            switch (this.stage) {
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST:
                    this.stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
                    return;
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES:
                    this.stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST;
                    return;
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_ALLOWED:
                    this.stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST;
                    return;
                case WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES_ALLOWED:
                    this.stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_FENMERO_WHITELIST_RULES;
                    return;
                default:
                    return;
            }
        }

        /**
         * Appends only while a buffer is open, i.e. between a start tag and the next end tag; one
         * element's text may arrive in several events.
         */
        private void onText() {
            String text = this.parser.getText();
            if (text != null && this.text != null) {
                this.text.append(text);
            }
        }

        final void parse(File file) {
            // Clearing first means no rule from an earlier load survives.
            this.whitelist.rulesByScope.clear();
            this.whitelist.rulesByApi.clear();
            Reader reader = null;
            boolean failed = false;
            try {
                reader = new FileReader(file);
                this.parser.setInput(reader);
                // Events other than start, end and text, such as START_DOCUMENT, fall through the
                // switch.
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
            // The default scope always ends up with at least one rule, even after a failed read.
            // If it has none, a wildcard "*" rule is added. Its pattern "^[^/]*?" finds an empty
            // match at the start of any string, so every url that falls back to the default list
            // is then allowed.
            Vector<WhitelistRule> rules = this.whitelist.rulesByScope.get(WhitelistScope.SCOPE_DEFAULT);
            if (rules == null || rules.size() == 0) {
                if (rules == null) {
                    rules = new Vector<>();
                }
                rules.add(new WhitelistRule(WhitelistScope.SCOPE_DEFAULT, "*", WhitelistFormat.FORMAT_WILDCARDS));
                this.whitelist.rulesByScope.put(WhitelistScope.SCOPE_DEFAULT, rules);
            }
        }
    }
}
