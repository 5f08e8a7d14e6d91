/*
 * Adds two newer WebView hooks to the parent's behaviour. Page requests for device resources are
 * granted or denied against the current contents' whitelist. File choosing starts no activity
 * itself: it parks the page's callback in BaseAppActivity's static sFilePathCallback and
 * broadcasts a local intent carrying the chooser intent. A receiver must therefore deliver the
 * result later through that field.
 */
package com.fenmero.app.ui.views;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.activities.BaseAppActivity.RequestPermissionsResultCallback;

class AppWebChromeClient21 extends AppWebChromeClient19 implements RequestPermissionsResultCallback {
    AppWebChromeClient21(AppWebView webView) {
        super(webView);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // only the app's own pages and the origins its whitelist allows get the resources
        Uri origin = request.getOrigin();
        WebContents contents = ContentsManager.getInstance().getCurrentContents(context);
        Whitelist whitelist = contents == null ? null : contents.getWhitelist();
        // Granted for file URLs, when no whitelist exists (including when there are no current
        // contents), or when the origin passes the API scope; an https origin that the whitelist
        // rejects is denied.
        if ("file".equals(origin.getScheme()) || whitelist == null
                || whitelist.isAllowedInScope(origin.toString(), Whitelist.WhitelistScope.SCOPE_API)) {
            // All requested resources are granted together, never a subset.
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        // A chooser that is still pending is answered with null first, which completes that
        // request as cancelled before its callback is overwritten.
        if (BaseAppActivity.sFilePathCallback != null) {

            BaseAppActivity.sFilePathCallback.onReceiveValue(null);
        }

        BaseAppActivity.sFilePathCallback = filePathCallback;
        Intent intent = new Intent();
        intent.setAction(BaseAppActivity.INTENT_ACTION_SHOW_FILE_CHOOSER);
        intent.putExtra("intent", fileChooserParams.createIntent());
        broadcastManager.sendBroadcast(intent);

        return true;
    }
}
