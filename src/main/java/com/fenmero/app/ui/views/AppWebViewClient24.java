/*
 * Sends the request-object form of shouldOverrideUrlLoading through the same handleUrl call as the
 * string form, with force false, so both callbacks treat URLs the same way.
 */
package com.fenmero.app.ui.views;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

@TargetApi(24)
class AppWebViewClient24 extends AppWebViewClient23 {

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        if (webView instanceof AppWebView) {
            Uri uri = request.getUrl();
            if (uri != null && handleUrl((AppWebView)webView, uri, false)) {
                return true;
            }
        }
        return false;
    }
}
