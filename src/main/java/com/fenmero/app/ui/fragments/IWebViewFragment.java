/*
 * Contract for fragments that load URLs into AppWebView and handle content updates.
 */
package com.fenmero.app.ui.fragments;

import com.fenmero.app.ui.views.AppWebView;

public interface IWebViewFragment {
    void loadUrl(AppWebView view, String url);
    void onContentsUpdated();
}
