package com.fenmero.app.contents;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Whitelist$WhitelistRule {
    private final String api;
    private final Whitelist$WhitelistFormat format;
    private final String pattern;
    private final Whitelist$WhitelistScope scope;

    Whitelist$WhitelistRule(Whitelist$WhitelistScope scope, String condition, Whitelist$WhitelistFormat format) {
        this.scope = scope;
        this.api = null;
        this.pattern = Whitelist.toPattern(format, condition);
        this.format = format;
    }

    Whitelist$WhitelistRule(Whitelist$WhitelistScope scope, String api, String condition, Whitelist$WhitelistFormat format) {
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
        Matcher m = Pattern.compile(this.pattern).matcher(Whitelist.normalizeUri(this.format, url));
        if (Whitelist$WhitelistFormat.FORMAT_WILDCARDS == this.format) {
            return m.find();
        }
        return m.matches();
    }

    final boolean matchesScopeApi(String scopeApi, String url) {
        return Whitelist$WhitelistScope.SCOPE_API == this.scope && (this.api == null || (scopeApi != null && scopeApi.startsWith(this.api))) && matches(url);
    }

    @Override
    public String toString() {
        if (TextUtils.isEmpty(this.api)) {
            return "scope=" + this.scope + ", condition=" + this.pattern;
        }
        return "scope=" + this.scope + ", api=" + this.api + ", condition=" + this.pattern;
    }
}
