/*
 * Gives empty handlers to HTTP errors, resource errors and the page-commit-visible callback, so
 * none of these events reaches other code; all URL handling is inherited unchanged.
 */
package com.fenmero.app.ui.views;

import android.annotation.TargetApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

@TargetApi(23)
class AppWebViewClient23 extends AppWebViewClient21{

    public void onReceivedHttpError(android.webkit.WebView webView, android.webkit.WebResourceRequest webResourceRequest, android.webkit.WebResourceResponse webResourceResponse) {
    }

    public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        // 何もしない
    }

    public void onPageCommitVisible(android.webkit.WebView view, String url) {

    }
}
