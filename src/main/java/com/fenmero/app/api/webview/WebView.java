/*
 * Exposes web view navigation and cookie access to the page as registered methods, each settling
 * its transaction through the ApiBase helpers. Navigation calls are posted to the AppWebView so
 * they run on its thread, and they return false when no web view is available. Cookie calls go
 * straight to the process-wide CookieManager. getCookie also checks the url against the whitelist
 * and returns the cookies as a JSON object of name-value pairs.
 */
package com.fenmero.app.api.webview;

import android.content.Context;
import android.webkit.CookieManager;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.ui.views.AppWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewの操作とCookieを扱うモジュールです。
 */
public class WebView extends ApiBase {

    public WebView(Context context) {
        super(context);
        registerMethod("goBack", this::goBack);
        registerMethod("goForward", this::goForward);
        registerMethod("reload", this::reload);
        registerMethod("loadUrl", this::loadUrl);
        registerMethod("getCookie", this::getCookie);
        registerMethod("setCookie", this::setCookie);
        registerMethod("removeAllCookie", this::removeAllCookie);

    }

    private boolean getCookie(String txId, JSONObject arguments) {
        String url = arguments.optString("url", "");
        if (url.isEmpty()) {
            rejectTransaction(txId);
            return true;
        }
        if (!isPermitted(url, "fenmero.webview.getcookie")) {
            rejectTransactionWithResult(txId, "WHITELIST_BLOCKED");
            return true;
        }
        JSONObject result = new JSONObject();
        // CookieManager returns the name=value pairs joined by semicolons, or null when the url
        // has none, which is rejected below.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null) {
            rejectTransaction(txId);
            return true;
        }

        // Each pair is split at its first '=' because the first group matches only non-'='
        // characters: "a=b=c" gives key "a" and value "b=c". A piece without '=' fails find and is
        // skipped, and a repeated name keeps the last value.
        for (String cookie : cookies.split(";\\s*")) {
            Pattern pattern = Pattern.compile("([^=]*)=(.*)");
            Matcher matcher = pattern.matcher(cookie);
            if (matcher.find()) {
                String key = (matcher.groupCount() > 0) ? matcher.group(1) : null;
                String val = (matcher.groupCount() > 1) ? matcher.group(2) : null;

                try {
                    result.put(key, val);
                } catch (JSONException e) {
                }
            }
        }
        resolveTransactionWithResult(txId, result.toString());
        return true;

    }

    private boolean goBack(String txId, JSONObject arguments) {
        final AppWebView webView = getWebView();
        if (webView == null) return false;

        webView.post(webView::goBack);
        return true;
    }

    private boolean goForward(String txId, JSONObject arguments) {
        final AppWebView webView = getWebView();
        if (webView == null) return false;

        webView.post(webView::goForward);
        return true;
    }

    private boolean loadUrl(String txId, JSONObject arguments) {
        final AppWebView webView = getWebView();
        if (webView == null) return false;

        // A missing url gives null here and is rejected; an empty string is passed on.
        final String url = arguments.optString("url", null);
        if (url == null) {
            rejectTransaction(txId);
            return true;
        }
        // Headers are optional; when the argument is absent, headers stays null and applyUrl uses
        // the plain loadUrl overload.
        JSONObject jsonObject = arguments.optJSONObject("headers");
        HashMap<String, String> headers = null;
        if (jsonObject != null) {
            headers = new HashMap<>();
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = jsonObject.optString(key);
                if (value != null) headers.put(key, value);
            }
        }
        // Copied to a final local so the lambda posted below can capture it.
        final HashMap<String, String> finalHeaders = headers;
        webView.post(() -> applyUrl(finalHeaders, webView, url));
        return true;
    }

    private static void applyUrl(HashMap headers, AppWebView webView, String url) {
        if (headers != null) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    private boolean reload(String txId, JSONObject arguments) {
        final AppWebView webView = getWebView();
        if (webView == null) return false;
        webView.post(webView::reload);
        return true;
    }

    @Override
    protected final void onWebViewAttached(final AppWebView webView) {
        fireEvent("onWebViewClosed");
    }

    private boolean removeAllCookie(String txId, JSONObject arguments) {
        // With a null callback the removal is not awaited, so the transaction may resolve before
        // every cookie is gone.
        CookieManager.getInstance().removeAllCookies(null);
        resolveTransaction(txId);
        return true;
    }

    /**
     * Cookieを保存する。
     *
     * @param txId      トランザクションID
     * @param arguments "url" (Cookieを設定するURL) と "cookie" (Cookie)
     */
    private boolean setCookie(String txId, JSONObject arguments) {
        String url = "";
        String cookie = "";
        try {
            // getString throws when a key is missing, and that becomes a rejection with the text
            // "Illegal Arguments".
            url = arguments.getString("url");
            cookie = arguments.getString("cookie");
        } catch (Exception e) {
            rejectTransactionWithResult(txId, "Illegal Arguments");
            return true;
        }
        CookieManager.getInstance().setCookie(url, cookie);
        // flush writes the cookie store to persistent storage so the new cookie outlasts the
        // process.
        CookieManager.getInstance().flush();
        resolveTransaction(txId);
        return true;
    }
}
