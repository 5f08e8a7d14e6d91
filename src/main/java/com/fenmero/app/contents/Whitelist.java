package com.fenmero.app.contents;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

final public class Whitelist
{
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_LOCAL        = "local://"       ;
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_FILE         = "app-file://"    ;
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_EXT_FILE     = "app-ext-file://";
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_CACHE        = "app-cache://"   ;
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_EXT_CACHE    = "app-ext-cache://";
    final public static String FENMERO_WHITELIST_URI_SCHEME_APP_FENMERO     = "fenmero-api://";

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
    
    public boolean isAllowedForApi(String url, String api, String apiParam)
    {
        if (null != url) url = mapFileUri(url);
        
        Vector<Whitelist$WhitelistRule> rules = null;
        if (null != api)
        {
            api = api.toLowerCase(Locale.getDefault());
            
            if (null != apiParam)
            {
                String key = api + "." + apiParam.toLowerCase(Locale.getDefault());
                rules = this.rulesByApi.get(key);
                if (null != rules)
                {
                    api = key;
                }
            }
            
            if (null == rules)
            {
                rules = this.rulesByApi.get(api);
            }
        }
        
        if (null == rules)
        {
            Vector<Whitelist$WhitelistRule> ruin = this.rulesByScope.get(Whitelist$WhitelistScope.SCOPE_API);
            if (null == ruin)
            {
                ruin = this.rulesByScope.get(Whitelist$WhitelistScope.SCOPE_DEFAULT);
                if (null == ruin && this.rulesByScope.size() == 0) return true;
            }
            
            if (null != ruin)
            {
                for (Whitelist$WhitelistRule rule : ruin)
                {
                    if (rule.matches(url) == true) return true;
                }
            }
        }
        else
        {
            for (Whitelist$WhitelistRule rule : rules)
            {
                if (rule.matchesScopeApi(api, url) == true) return true;
            }
        }
        
        return false;
    }
    
    public boolean isAllowed(String url, String scopeApi)
    {
        return isAllowedForApi(url, scopeApi, null);
    }

    public boolean isAllowedInScope(String url, Whitelist$WhitelistScope scope)
    {
        if (Whitelist$WhitelistScope.SCOPE_API == scope)
        {
            return this.isAllowed(url, null);
        }
        else
        {
            Vector<Whitelist$WhitelistRule> ruin = this.rulesByScope.get(scope);
            if (null == ruin)
            {
                ruin = this.rulesByScope.get(Whitelist$WhitelistScope.SCOPE_DEFAULT);
                if (null == ruin && this.rulesByScope.size() == 0) return true;
            }
                
            if (null == ruin) return false;
            
            if (null != url) url = mapFileUri(url);
            
            for (Whitelist$WhitelistRule rule : ruin)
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
        return url;
    }
    
    // Turns a wildcard condition into a regular expression ('?' = one character, '*' = any run).
    static String toPattern(Whitelist$WhitelistFormat format, String condition)
    {
        condition = normalizeUri(format, condition);
        if (Whitelist$WhitelistFormat.FORMAT_REGEXP == format)
        {
            return condition;
        }
        else
        {
            return condition.replace(".", "\\.").replace("?", ".{1}").replace("*", ".*?");
        }
    }
    
    // Upper-cases scheme and host of http(s) URIs so that both sides compare alike.
    static String normalizeUri(Whitelist$WhitelistFormat format, String condition)
    {
        if (Whitelist$WhitelistFormat.FORMAT_REGEXP == format) return condition;
        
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
        
        return condition;
    }

    Whitelist(String contentsName)
    {
        super();
        this.contentsName = contentsName;
    }
    
    final void loadConfig(Context context, File configFile)
    {
        Whitelist$XmlLoader loader = new Whitelist$XmlLoader(this);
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
    
    private String webRootPath;
    private String filesDirPath;
    private String externalFilesDirPath;
    private String cacheDirPath;
    private String externalCacheDirPath;
    
    final private String contentsName;
    final HashMap<Whitelist$WhitelistScope, Vector<Whitelist$WhitelistRule>> rulesByScope = new HashMap<Whitelist$WhitelistScope, Vector<Whitelist$WhitelistRule>>();
    final HashMap<String, Vector<Whitelist$WhitelistRule>> rulesByApi = new HashMap<String, Vector<Whitelist$WhitelistRule>>();
}
