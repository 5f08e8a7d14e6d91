package com.fenmero.app.ui.views;

import android.content.Intent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.activities.BaseAppActivity.RequestPermissionsResultCallback;

class AppWebChromeClient21 extends AppWebChromeClient19 implements RequestPermissionsResultCallback {
    AppWebChromeClient21(AppWebView webView) {
        super(webView);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.grant(request.getResources());
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        if (BaseAppActivity.sFilePathCallback != null) {

            BaseAppActivity.sFilePathCallback.onReceiveValue(null);
        }

        BaseAppActivity.sFilePathCallback = filePathCallback;
        Intent intent = new Intent();
        intent.setAction("com.fenmero.intent.action.SHOW_FILE_CHOOSER");
        intent.putExtra("intent", fileChooserParams.createIntent());
        intentHelper.sendBroadcast(intent);

        return true;
    }
}
