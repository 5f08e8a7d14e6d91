/*
 * Checks the launcher API. urlScheme starts a VIEW intent for its URL. webview either starts
 * LauncherActivity with the page options as extras or, with chromeTab set, starts a tab for result
 * whose close reaches the page as onWebViewClosed. Calls missing a url are rejected as
 * ILLEGAL_PARAMETER, and a whitelist loaded into the page's contents blocks launches outside it.
 * Started intents are read from the activity's Robolectric shadow.
 */
package com.fenmero.app.api.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenmero.app.AppResources;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.activities.LauncherActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import host.Host;
import host.Page;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class LauncherTest {
	private static Page.Call call(Activity a, String method, String args) throws Exception {
		return Host.callApi(a, "fenmero.launcher", method, new JSONObject(args), 5000);
	}

	@Test
	public void urlSchemeStartsTheViewIntent() throws Exception {
		Activity a = Host.startWithPage();
		assertEquals("nativeResolve", call(a, "urlScheme", "{\"url\":\"tel:123\"}").name);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("tel:123", intent.getDataString());

		Page.Call missing = call(a, "urlScheme", "{}");
		assertEquals("nativeReject", missing.name);
		assertEquals("ILLEGAL_PARAMETER", missing.object().getString("error"));
		assertEquals("ILLEGAL_PARAMETER", call(a, "webview", "{}").object().getString("error"));
		// Neither rejected call may have started an activity, so the queue of started activities
		// is empty.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void webviewOpensLauncherActivityOrACustomTab() throws Exception {
		Activity a = Host.startWithPage();
		assertEquals("nativeResolve", call(a, "webview", "{\"url\":\"http://127.0.0.1/page.html\",\"toolbarPosition\":\"top\","
				+ "\"toolbarColor\":\"#00ff00\",\"injectionScript\":\"document.title='x'\"}").name);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1/page.html", intent.getStringExtra("url"));
		assertEquals(1, intent.getIntExtra("launchMode", 0));
		// "#00ff00" must reach the intent as the ARGB int 0xff00ff00, with full alpha added.
		assertEquals(0xff00ff00, intent.getIntExtra("toolbarColor", 0));
		assertEquals("document.title='x'", intent.getStringExtra("injectionScript"));
		// Robolectric records the intent instead of starting it, so the activity is built from the
		// same intent to check the receiving side: it loads the url and shows the top navigation
		// bar.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
		Host.idleUntil(() -> "http://127.0.0.1/page.html".equals(Host.loadedUrl(launcher)), 10000);
		assertEquals("http://127.0.0.1/page.html", Host.loadedUrl(launcher));
		assertEquals(View.VISIBLE, launcher.findViewById(AppResources.id.fenmeroNavigationBarTop).getVisibility());
		// onPageFinished is driven by hand here, and afterwards the last JavaScript evaluated in
		// the web view must be the injection script.
		shadowOf(Host.webView(launcher)).getWebViewClient().onPageFinished(Host.webView(launcher), "http://127.0.0.1/page.html");
		assertEquals("document.title='x'", shadowOf(Host.webView(launcher)).getLastEvaluatedJavascript());

		assertEquals("nativeResolve", call(a, "webview", "{\"url\":\"http://127.0.0.1/tab.html\",\"chromeTab\":true}").name);
		ShadowActivity.IntentForResult tab = shadowOf(a).getNextStartedActivityForResult();
		// The tab is started for result with request code 100, and cancelling that result must
		// reach the page as an onWebViewClosed callback.
		assertEquals(100, tab.requestCode);
		assertEquals("http://127.0.0.1/tab.html", tab.intent.getDataString());
		shadowOf(a).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
		Host.idleFor(100);
		assertNotNull(Page.last("nativeCallback", "\"callbackName\":\"onWebViewClosed\""));

		// opaque white is a colour too
		call(a, "webview", "{\"url\":\"http://127.0.0.1/page.html\",\"toolbarColor\":\"#ffffff\"}");
		// 0xffffffff is -1 as a Java int, so this checks that this value still reaches the intent
		// as the colour.
		assertEquals(0xffffffff, shadowOf(a).getNextStartedActivity().getIntExtra("toolbarColor", 0));
	}

	@Test
	public void whitelistBlocksLaunches() throws Exception {
		Activity a = Host.startWithPage();
		WebContents contents = Host.webView(a).getWebContents();
		Files.write(new File(contents.getWebDir(a), "whitelist.xml").toPath(),
				"<fenmero-whitelist><allowed>http://127.0.0.1/*</allowed></fenmero-whitelist>".getBytes("UTF-8"));
		assertTrue(contents.load(a));
		assertEquals("WHITELIST_BLOCKED", call(a, "urlScheme", "{\"url\":\"tel:123\"}").object().getString("error"));
		// Both the tel: scheme and a URL on another host fall outside the rule and are rejected
		// without starting an activity.
		assertEquals("WHITELIST_BLOCKED", call(a, "webview", "{\"url\":\"http://192.0.2.1/\"}").object().getString("error"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("nativeResolve", call(a, "webview", "{\"url\":\"http://127.0.0.1/ok.html\"}").name);
	}
}
