/*
 * Handles two kinds of page request. A new-window request is turned into a link URL that is handed
 * to the app's web view client. A geolocation prompt is tied to the Android location permission:
 * it is answered at once when fine location is already held. Otherwise it stores the page's
 * callback and origin and asks the hosting activity to request permissions, passing itself as the
 * receiver. onRequestPermissionsResult then answers that stored callback, so it relies on a prompt
 * having run first.
 */
package com.fenmero.app.ui.views;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.activities.BaseAppActivity.RequestPermissionsResultCallback;

class AppWebChromeClient19 extends WebChromeClient implements
		RequestPermissionsResultCallback {

	/**
	 * origin and geolocationCallback hold the most recent pending prompt; a newer prompt
	 * overwrites both before the earlier one is answered.
	 */
	private String origin;
	private Callback geolocationCallback = null;
	final LocalBroadcastManager broadcastManager;
	final Context context;

	AppWebChromeClient19(AppWebView webView) {
		broadcastManager = LocalBroadcastManager.getInstance(webView.getContext());
		this.context = webView.getContext();
	}

	@Override
	public void onRequestPermissionsResult(BaseAppActivity activity, String[] permissions, int[] grants) {
		// Only the first result decides, and it belongs to ACCESS_FINE_LOCATION because that was
		// requested first; for example fine denied with coarse granted answers false. The final
		// false tells the WebView not to remember the decision.
		if(grants.length > 0&&grants[0] == PackageManager.PERMISSION_GRANTED){
			if(geolocationCallback != null){
				geolocationCallback.invoke(origin, true, false);
			}
		} else {
			if (geolocationCallback != null) {
				geolocationCallback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onCloseWindow(WebView view) {
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return true;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {
		WebView.HitTestResult result = view.getHitTestResult();
		if (result == null) {
			return true;
		}

		Uri uri = null;

		// Only a plain link yields a URL here; other hit types, such as an image inside a link,
		// leave uri null and the request ends with true below.
		if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
			String url = result.getExtra();

			if (url != null) {
				uri = Uri.parse(url);
			}
		}

		if (uri != null && view instanceof AppWebView) {
			AppWebView webView = (AppWebView) view;
			WebContents contents = webView.getWebContents();
			if (contents == null) {
				return true;
			}

			ContentsConfig config = contents.getConfig();
			if (config == null) {
				return true;
			}

			// All three launcher modes route the link through the client's handleUrl with the
			// new-window flag true; any other mode falls through to returning true.
			switch (config.targetBlankLauncher) {
			case BROWSER:
			case EMBEDDED:
			case WEBVIEW: {
				WebViewClient client = webView.getAppWebViewClient();

				if (client instanceof AppWebViewClient19) {
					return ((AppWebViewClient19) client).handleUrl(webView,
							uri, true);
				}
			}
				break;

			default:
				break;
			}
		}

		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
	}

	/* PERMISSIONS */
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			Callback callback) {

		// Location
		final String locationPermissionString = ACCESS_FINE_LOCATION;
		// The context must be a BaseAppActivity, since requestAppPermissions lives there; any
		// other context throws ClassCastException here.
		BaseAppActivity activity = (BaseAppActivity) context;

		int locationPermission = ContextCompat.checkSelfPermission(activity,
				locationPermissionString);

		if (locationPermission == PackageManager.PERMISSION_GRANTED) {
			// location permission already granted, let the page use geolocation
			callback.invoke(origin, true, false);
		} else {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
							locationPermissionString)) {
				geolocationCallback = callback;
				this.origin = origin;
				activity.requestAppPermissions(new String[] {
						ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION }, this);
			}
		}
	}
}
