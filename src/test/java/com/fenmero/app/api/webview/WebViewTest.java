/*
 * Checks the webview API against the page's AppWebView. goBack, goForward, reload and loadUrl with
 * extra headers must reach the view, which Robolectric's shadow counts and records. Cookie calls
 * set, read and clear cookies, and they answer only for URLs the contents whitelist allows.
 */
package com.fenmero.app.api.webview;

import android.app.Activity;
import android.webkit.CookieManager;

import com.fenmero.app.ui.TestContents;
import com.fenmero.app.ui.views.AppWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WebViewTest {
	private static Page.Call call(Activity a, String method, String args) throws Exception {
		return Host.callApi(a, "fenmero.webview", method, new JSONObject(args), 1000);
	}

	@Test
	public void drivesThePageWebView() throws Exception {
		Activity a = Host.startWithPage();
		AppWebView webView = Host.webView(a);
		// Two history entries are pushed so that goBack has an entry to go to.
		shadowOf(webView).pushEntryToHistory("http://127.0.0.1/first.html");
		shadowOf(webView).pushEntryToHistory("http://127.0.0.1/second.html");
		call(a, "goBack", "{}");
		call(a, "goForward", "{}");
		call(a, "reload", "{}");
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		call(a, "loadUrl", "{\"url\":\"http://127.0.0.1/next.html\",\"headers\":{\"X-Token\":\"t\"}}");
		assertEquals("http://127.0.0.1/next.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("t", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Token"));
	}

	@Test
	public void setsGetsAndRemovesCookies() throws Exception {
		TestContents.install("", "<fenmero-whitelist><allowed>http://127.0.0.1/*</allowed></fenmero-whitelist>");
		Activity a = Host.startWithPage();
		assertEquals("nativeResolve", call(a, "setCookie", "{\"url\":\"http://127.0.0.1/\",\"cookie\":\"k=v\"}").name);
		assertEquals("k=v", CookieManager.getInstance().getCookie("http://127.0.0.1/"));
		Page.Call got = call(a, "getCookie", "{\"url\":\"http://127.0.0.1/\"}");
		// getCookie returns a JSON string that maps each cookie name to its value, so k=v reads
		// back as {"k":"v"}.
		assertEquals("v", new JSONObject(got.object().getString("result")).getString("k"));
		// another site's cookies stay with it
		CookieManager.getInstance().setCookie("http://other.example/", "s=1");
		// The cookie exists, but the URL is outside the whitelist, so the call is rejected.
		assertEquals("nativeReject", call(a, "getCookie", "{\"url\":\"http://other.example/\"}").name);
		// setCookie without a cookie value is rejected.
		assertEquals("nativeReject", call(a, "setCookie", "{\"url\":\"http://127.0.0.1/\"}").name);
		assertEquals("nativeResolve", call(a, "removeAllCookie", "{}").name);
		assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
		// With no cookies left for the URL, getCookie rejects instead of returning an empty
		// result.
		assertEquals("nativeReject", call(a, "getCookie", "{\"url\":\"http://127.0.0.1/\"}").name);
	}
}
