/*
 * Configures itself on construction with the app's web and chrome clients, and with settings and a
 * user agent taken from the current contents' config, then registers with ApiManager. Every
 * loadUrl is resolved through the current contents, and activity lifecycle, device and key events
 * are forwarded to the web view client. Native code calls page functions on window.Fenmero through
 * guarded JavaScript whose arguments are serialized by Gson and which is evaluated on the UI
 * thread. After each page load, injection scripts chosen by exact URL and by URL pattern run
 * before the weakly held ClientListener is told. destroy unregisters, dispatches an ApiManager web
 * view event, and turns later loads and script runs into no-ops.
 */
package com.fenmero.app.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.GsonBuilder;

import com.fenmero.app.api.core.ApiManager;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist.WhitelistScope;
import com.fenmero.app.ui.fragments.IWebViewFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public final class AppWebView extends WebView implements
		ApiManager.WebViewEventListener {

	// private
	private AppWebViewClient19 webViewClient = null;
	private WebChromeClient chromeClient = null;
	/**
	 * Last orientation reported to the client; it starts undefined and is refreshed from resources
	 * on every onResume.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Set once destroy has finished; after that, loadUrl, evaluateScript and a second destroy do
	 * nothing.
	 */
	private boolean isDestroyed = false;
	private String injectionScript = null;
	private String injectionTargetUrl = null;
	private Bundle injectionScriptPattern = null;
	/**
	 * Listener and fragment are held weakly so the view does not keep them alive; a reference that
	 * has been cleared is treated like no listener.
	 */
	private WeakReference clientListenerRef = null;
	private WeakReference apiEventListenerRef = null;
	private WeakReference fragmentRef = null;

	/**
	 * A class rather than an interface, so the default onApiCall ignores events unless a subclass
	 * overrides it.
	 */
	public static class ApiEventListener {
		public void onApiCall(AppWebView sender, String event) {
		}
	};

	// Listener for page loads.
	public interface ClientListener {
		void onPageFinished(AppWebView sender, String url);

		void onPageStarted(AppWebView sender, String url);
	}

	public AppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		configureSettings(context);
	}

	/**
	 * The activity argument is ignored; without a client the intent is reported as unhandled.
	 */
	public boolean handleIntent(Activity activity, Intent intent) {
		return webViewClient != null && webViewClient.handleIntent(intent);
	}

	public void onSaveState(Bundle bundle) {
		if (webViewClient != null) {
			webViewClient.onSaveState(bundle);
		}
	}

	public void onActivityStop() {
		if (webViewClient != null) {
			webViewClient.onStop();
		}
	}

	public void onActivityStart() {
		if (webViewClient != null) {
			webViewClient.onStart();
		}
	}

	public void notifyAppear() {
		if (webViewClient == null) {

			return;
		}

		webViewClient.onAppear(this);
	}

	public void notifyFragment() {
		if (fragmentRef != null) {
			IWebViewFragment fragment = (IWebViewFragment) fragmentRef.get();
			if (fragment != null) {
				fragment.onContentsUpdated();
			}
		}
	}

	@Override
	public void onWebViewEvent(AppWebView web) {
		// ApiManager also dispatches this view's own events, as destroy does, so only other views
		// reach the client as onViewReady.
		if (web == this) {
			return;
		}

		if (webViewClient != null) {
			webViewClient.onViewReady(web);
		}
	}

	protected final void configureSettings(Context context) {

		// In the layout editor no clients are created, which is why every method checks
		// webViewClient for null.
		if (isInEditMode()) {

			return;
		}

		// create client
		webViewClient = new AppWebViewClient24();
		// AppWebViewClient24 is stored in a field typed AppWebViewClient19, and every forwarded
		// event goes through that type.
		setWebViewClient(webViewClient);

		// create chrome client
		chromeClient = new AppWebChromeClient21(this);
		setWebChromeClient(chromeClient);

		// settings
		WebSettings settings = getSettings();

		// base settings
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);

		// any js related settings
		settings.setJavaScriptEnabled(true);

		settings.setGeolocationEnabled(true);

		// fit the page to the view width
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		// enable local storage and databases
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);

		{
			// Config-driven settings apply only when current contents and a config exist;
			// otherwise the WebView defaults stay, user agent included.
			ContentsManager cm = ContentsManager.getInstance();
			WebContents contents = cm.getCurrentContents(context);
			if (contents != null) {
				ContentsConfig config = contents.getConfig();
				if (config != null) {

					// media settings
					settings.setMediaPlaybackRequiresUserGesture(config.mediaPlaybackRequiresUserAction);
					// cross-origin access from file urls
					settings.setAllowUniversalAccessFromFileURLs(config.webviewCorsSetting);

					// new window
					switch (config.targetBlankLauncher) {
					// Any of the three launchers enables multiple windows so onCreateWindow is
					// called for new-window links; every other value turns it off.
					case WEBVIEW:
					case EMBEDDED:
					case BROWSER:
						settings.setSupportMultipleWindows(true);
						break;

					default:
						settings.setSupportMultipleWindows(false);
						break;
					}

					// default userAgent
					String packageAgent = null;
					// The package segment is packageName/versionName; if the lookup fails it is
					// left out rather than aborting setup.
					try {
						String packageName = context.getPackageName();
						PackageManager manager = context.getPackageManager();
						PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);

						packageAgent = packageInfo.packageName + "/"
								+ packageInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
					}

					String appClient = (config.legacyUserAgent ? "APP_CLINET/WEBVIEW/FENMERO2"
							: "Fenmero/2.21.1");

					StringBuilder uaBuilder = new StringBuilder();
					// The agent is built from base, then package, then client marker, separated by
					// spaces; with no configured agent the WebView default is the base, giving for
					// example <default> <package>/<version> <marker>.
					if (TextUtils.isEmpty(config.webViewUserAgent)) {
						uaBuilder.append(settings.getUserAgentString());
					} else {
						uaBuilder.append(config.webViewUserAgent);
					}

					if (packageAgent != null) {
						uaBuilder.append(" ").append(packageAgent);
					}

					uaBuilder.append(" ").append(appClient);

					settings.setUserAgentString(uaBuilder.toString());
				}
			}
		}

		// disable remote debugging
		setWebContentsDebuggingEnabled(false);

		// Registration comes last and is undone in destroy.
		ApiManager.getInstance().addWebViewListener(this);
	}

	/**
	 * method ping with args 1 produces a statement that calls window.Fenmero.ping(1) only if
	 * window.Fenmero exists and its ping property is a function, so a page without it runs
	 * nothing. The name is spliced in unescaped, so it must be a plain identifier.
	 */
	private void executeApiCall(ValueCallback callback, String method,
			String args) {
		final StringBuilder js = new StringBuilder();

		// only call the function if window.Fenmero defines it
		js.append("if (window.hasOwnProperty(\"Fenmero\") && window.Fenmero.hasOwnProperty(\"")
				.append(method).append("\") && \"function\" === typeof window.Fenmero.").append(method).append(
				") { window.Fenmero.").append(method).append("(")
				.append(args == null ? "" : args).append("); }");

		// run js in mainthread.
		final String script = js.toString();
		// Posting lets callers on any thread use this, since evaluateJavascript must run on the UI
		// thread.
		post(new Runnable() {
			@Override
			public void run() {
				evaluateScript(script, callback);
			}
		});
	}

	private void evaluateScript(final String script, final ValueCallback callback) {
		// Checked when the posted task runs, because the view can be destroyed after the task was
		// posted.
		if (isDestroyed) {

			return;
		}

		evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				onScriptResult(script, callback, value);
			}
		});

	}

	private static void onScriptResult(String script, ValueCallback callback,
			String value) {
		if (callback != null) {
			callback.onReceiveValue(value);
		}
	}

	/**
	 * May return null when no contents are current.
	 */
	public WebContents getWebContents() {
		Context context = getContext();
		ContentsManager cm = ContentsManager.getInstance();

		return cm.getCurrentContents(context);
	}

	@Override
	public void destroy() {
		if (isDestroyed) {

			return;
		}

		// Unregisters first, detaches from the client, then dispatches to the other registered
		// views before the WebView itself is torn down; the flag is set last.
		ApiManager.getInstance().removeWebViewListener(this);

		if (webViewClient != null) {
			webViewClient.detachView(this);
		}

		ApiManager.getInstance().dispatchWebViewEvent(this);

		super.destroy();
		isDestroyed = true;
	}

	/**
	 * url must not be null. The exact-URL script runs first, then every pattern script whose regex
	 * matches the whole URL, in the Bundle's key order, which is not guaranteed; the listener is
	 * called after the scripts are queued.
	 */
	final void onPageLoaded(String url) {
		if (injectionScript != null && url.equals(injectionTargetUrl)) {
			evaluateJavascript(injectionScript, null);
		}

		if (injectionScriptPattern != null) {
			Set<String> patterns = injectionScriptPattern.keySet();
			Iterator<String> iter = patterns.iterator();

			while (iter.hasNext()) {
				String pattern = iter.next();
				if (!url.matches(pattern)) {
					continue;
				}

				String script = injectionScriptPattern.getString(pattern);
				if (script == null) {
					continue;
				}

				evaluateJavascript(script, null);
			}
		}

		if (clientListenerRef != null) {
			ClientListener listener = (ClientListener) clientListenerRef.get();
			if (listener == null) {

				return;
			}

			listener.onPageFinished(this, url);
		}
	}

	/**
	 * Sets scripts to inject by URL pattern.
	 * <p>
	 * Each key is a regular expression matched against the loaded page URL;
	 * its value is the script evaluated when the URL matches.
	 * </p>
	 *
	 * @param injectionScriptPattern
	 *            URL patterns mapped to the scripts to evaluate
	 */
	public void setInjectionScriptPattern(Bundle injectionScriptPattern) {
		this.injectionScriptPattern = injectionScriptPattern;
	}

	/**
	 * <p>Sets the script to inject.</p>
	 *
	 * <p>It will be evaluated when {@link #injectionTargetUrl} is equal to page url.</p>
	 * <p>It WON'T be evaluated when {@link #injectionTargetUrl} is null.</p>
	 *
	 * @param  injectionScript  The script source to evaluate.
	 */
	public void setInjectionScript(String injectionScript) {
		this.injectionScript = injectionScript;
	}

	/**
	 * <p>Sets the page url that triggers the injection script.</p>
	 *
	 * @param  url               When to load the js.
	 */
	public void setInjectionTargetUrl(String url) {
		this.injectionTargetUrl = url;
	}

	/**
	 * Sets the listener for API events; it is held weakly.
	 */
	public void setApiEventListener(ApiEventListener listener) {
		if (listener != null) {
			this.apiEventListenerRef = new WeakReference(listener);
		} else {
			this.apiEventListenerRef = null;
		}
	}

	/**
	 * Without a live listener the event is dropped.
	 */
	public void onApiEvent(String event) {
		if (apiEventListenerRef != null) {
			ApiEventListener listener = (ApiEventListener) apiEventListenerRef
					.get();
			if (listener == null) {

				return;
			}

			listener.onApiCall(this, event);
		}
	}

	public void setClientListener(ClientListener listener) {
		if (listener != null) {
			this.clientListenerRef = new WeakReference(listener);
		} else {
			this.clientListenerRef = null;
		}
	}

	public void setWebViewFragment(IWebViewFragment fragment) {
		if (fragment != null) {
			this.fragmentRef = new WeakReference(fragment);
		} else {
			this.fragmentRef = null;
		}
	}

	final void onPageStarted(String url) {
		if (clientListenerRef != null) {
			ClientListener listener = (ClientListener) clientListenerRef.get();
			if (listener == null) {

				return;
			}

			listener.onPageStarted(this, url);
		}
	}

	/**
	 * Opening is left to the fragment; with no fragment, or one that has been collected, the URL
	 * is dropped.
	 */
	final void loadUrlInNewWebView(String url) {
		if (fragmentRef != null) {
			IWebViewFragment fragment = (IWebViewFragment) fragmentRef.get();
			if (fragment == null) {

				return;
			}

			fragment.loadUrl(this, url);
		}
	}

	public void invokeJs(ValueCallback callback, String method) {

		executeApiCall(callback, method, null);
	}

	/**
	 * Null arguments are skipped, shifting later ones left: ("a", null, 3) becomes "a",3, so 3
	 * arrives as the second JS argument. Every other argument becomes JSON, so strings arrive
	 * quoted and escaped; serializeNulls only affects null fields inside objects.
	 */
	public void invokeJsWithArgs(ValueCallback callback, String method,
			Object... args) {
		StringBuilder js = new StringBuilder();

		ArrayList<String> jsons = new ArrayList();
		if (args != null) {
			for (Object arg : args) {
				if (arg == null) {

					continue;
				}

				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.serializeNulls();
				String json = gsonBuilder.create().toJson(arg);

				jsons.add(json);
			}
		}

		// Joined with commas and no trailing comma; no arguments give an empty argument list.
		for (int i = 0; i < jsons.size(); i++) {
			String arg = jsons.get(i);
			js.append(arg);

			if (i + 1 < jsons.size()) {
				js.append(",");
			}
		}

		executeApiCall(callback, method, js.toString());
	}

	@Override
	public void loadUrl(String uri) {
		if (isDestroyed) {

			return;
		}

		// Every load goes through the current contents. With none, the load is dropped. A URI that
		// resolves is replaced by its resolved form. A null URI loads the contents' index, or
		// nothing if there is no index.
		Context context = getContext();
		ContentsManager cm = ContentsManager.getInstance();
		WebContents contents = cm.getCurrentContents(context);
		if (contents == null) {

			return;
		}

		if (uri != null) {
			Uri resolved = contents.resolveUri(context, this, uri);

			if (resolved != null) {
				uri = resolved.toString();
			}
		}

		if (uri == null) {
			Uri index = contents.getIndexUri(context);

			if (index == null) {

				return;
			}

			uri = index.toString();
		}

		super.loadUrl(uri);
	}

	/**
	 * The event becomes a JSON string, so it reaches nativeFireHTMLEvent as one quoted argument.
	 */
	public void fireHtmlEvent(String event) {

		invokeJsWithArgs(null, "nativeFireHTMLEvent", event);
	}

	public void notifyWhitelistBlocked(ValueCallback callback, String address,
			WhitelistScope scope) {
		notifyWhitelistBlockedWithReason(callback, address, scope, null);
	}

	public void notifyWhitelistBlockedWithReason(ValueCallback callback,
                                                 String address, WhitelistScope scope, String reason) {

		// A null reason is dropped by invokeJsWithArgs, so the page then receives only the address
		// and the scope value.
		invokeJsWithArgs(callback, "nativeFireWhitelistBlockedEvent", address,
				scope.value, reason);
	}

	public void notifyBatteryChanged(int level, boolean isCharging) {
		if (webViewClient == null) {

			return;
		}

		webViewClient.onBatteryChanged(this, level, isCharging);
	}

	public void notifyNetworkChanged(boolean online) {
		if (webViewClient == null) {

			return;
		}

		webViewClient.onNetworkChanged(this, online);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Forwards only real orientation changes; before the first onResume the stored value is
		// undefined, so any change passes.
		if (webViewClient == null
				|| orientation == newConfig.orientation) {

			return;
		}

		webViewClient.onConfigurationChanged(this, newConfig);

		orientation = newConfig.orientation;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (webViewClient == null) {
			return;
		}

		webViewClient.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing here makes a rotation that happened while paused the new baseline rather than
		// a forwarded change.
		orientation = getContext().getResources().getConfiguration().orientation;

		if (webViewClient != null) {
			webViewClient.onResume(this);
		}

		{ // resume
			ContentsManager cm = ContentsManager.getInstance();
			WebContents contents = cm.getCurrentContents(getContext());
			if (contents != null) {

				ContentsConfig config = contents.getConfig();
				if (config != null) {
					// With resumeReload set, the page reloads on every resume, after the client
					// has been told.
					if (config.resumeReload) {
						reload();
					}
				}
			}
		}
	}

	public void notifyActivityBackground(Activity activity) {
		if (webViewClient == null) {

			return;
		}

		webViewClient.onBackground(this);
	}

	public void notifyActivityForeground(Activity activity) {
		if (webViewClient == null) {

			return;
		}

		webViewClient.onForeground(this);
	}

	public void notifyPushTokenReceived(String pushToken) {
		if (webViewClient == null) {

			return;
		}

		webViewClient.onPushTokenReceived(this, pushToken);
	}

	public void notifyKeyboardToggled(boolean shown) {
		if (webViewClient == null) {

			return;
		}

		webViewClient.onKeyboardToggled(this, shown);
	}

	public void notifyDestroy() {
		if (webViewClient == null) {

			return;
		}

		webViewClient.onDestroy();
	}

	public boolean handleKeyEvent(KeyEvent event) {
		if (webViewClient != null) {
			webViewClient.onKeyEvent(this, event);
		}

		// Always false, so the client only observes keys and the caller keeps handling them.
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (webViewClient == null) {
			return;
		}

		webViewClient.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false when there are no current contents, when the config disallows back navigation,
	 * or when there is no history, leaving the back press to the caller.
	 */
	public boolean goBackIfPossible() {
		Context context = getContext();
		ContentsManager cm = ContentsManager.getInstance();
		WebContents contents = cm.getCurrentContents(context);
		if (null == contents) {
			return false;
		}

		ContentsConfig config = contents.getConfig();
		if (null == config || !config.webViewBack) {
			return false;
		}

		if (this.canGoBack()) {
			this.goBack();
			return true;
		}

		return false;
	}

	public WebViewClient getAppWebViewClient() {
		return webViewClient;
	}

	public WebChromeClient getAppWebChromeClient() {
		return chromeClient;
	}
}
