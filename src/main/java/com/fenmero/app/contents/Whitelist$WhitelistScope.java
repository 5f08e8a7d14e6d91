package com.fenmero.app.contents;

public enum Whitelist$WhitelistScope {
    SCOPE_DEFAULT("default"),
    SCOPE_LAUNCH_URL("launch_url"),
    SCOPE_LAUNCH_BROWSER("launch_browser"),
    SCOPE_LAUNCH_WEBVIEW("launch_webview"),
    SCOPE_LAUNCH_TAB("launch_tab"),
    SCOPE_URLSCHEME("urlscheme"),
    SCOPE_API("api");
    
    public final String value;

    Whitelist$WhitelistScope(String v) {
        this.value = v;
    }
}
