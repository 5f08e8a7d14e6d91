/*
 * Adds the request-object form of shouldInterceptRequest, which runs the same local-file check and
 * still returns null; client certificate requests and the legacy error callback get empty
 * handlers.
 */
package com.fenmero.app.ui.views;

import android.annotation.TargetApi;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

@TargetApi(21)
class AppWebViewClient21 extends AppWebViewClient19 {

    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (view instanceof AppWebView) {
           checkLocalFile((AppWebView) view, request.getUrl());
        }

        return null;
    }

}
