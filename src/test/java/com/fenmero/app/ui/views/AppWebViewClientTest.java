package com.fenmero.app.ui.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.ui.activities.BaseAppActivity;

import com.fenmero.app.ui.TestContents;

import host.Host;
import host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class AppWebViewClientTest {

	@Test
	public void whitelist() throws Exception {
		TestContents.install("", "<fenmero-whitelist><allowed>https://allowed.example/*</allowed>"
				+ "<rules scope=\"urlscheme\"><allowed>tel:*</allowed></rules>"
				+ "<rules scope=\"launch_url\"><allowed>https://launch.example/*</allowed></rules></fenmero-whitelist>");
		Activity a = Host.startWithPage();
		AppWebView w = Host.webView(a);

		// default scope: a page the whitelist allows loads; any other is blocked (handled, so the WebView
		// does not load it), and the page hears of it
		Page.open(w, "https://allowed.example/page");
		assertEquals("https://allowed.example/page", Host.loadedUrl(a));
		assertTrue(Page.open(w, "https://blocked.example/page"));
		Host.idleFor(200);
		// This is still the earlier page, since the blocked one never loaded.
		assertEquals("https://allowed.example/page", Host.loadedUrl(a));
		// The event names the blocked URL and the scope that blocked it.
		assertNotNull(Page.last("nativeFireWhitelistBlockedEvent", "blocked.example/page\",\"default\""));

		// urlscheme scope: an allowed scheme leaves through the Intent started; another is blocked and handled
		assertTrue(Page.open(w, "tel:0123"));
		Intent tel = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals("tel:0123", tel.getDataString());
		assertTrue(Page.open(w, "sms:0123"));
		Host.idleFor(200);
		// No Intent is started for sms, because the urlscheme rules allow only tel:*.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("https://allowed.example/page", Host.loadedUrl(a));
		assertNotNull(Page.last("nativeFireWhitelistBlockedEvent", "\"sms:0123\",\"urlscheme\""));

		// a page for the browser leaves through its Intent
		assertTrue(Page.open(w, "https://allowed.example/doc?launch_browser=yes"));
		// The browser gets the URL without launch_browser=yes, so ".../doc?launch_browser=yes"
		// goes out as ".../doc".
		assertEquals("https://allowed.example/doc", shadowOf(a).getNextStartedActivity().getDataString());

		// launch_url scope: LOAD_URL (a url link) loads only the URLs it allows
		Page.open(w, "https://allowed.example/?url=" + Uri.encode("https://blocked.example/"));
		Host.idleFor(200);
		assertEquals("https://allowed.example/page", Host.loadedUrl(a));
		Page.open(w, "https://allowed.example/?url=" + Uri.encode("https://launch.example/"));
		Host.idleFor(200);
		assertEquals("https://launch.example/", Host.loadedUrl(a));

		// camera and microphone go only to the origins the whitelist allows
		WebChromeClient chrome = shadowOf(w).getWebChromeClient();
		assertTrue(askCamera(chrome, "https://allowed.example/"));
		assertFalse(askCamera(chrome, "https://blocked.example/"));

		// LOAD_URL while no contents are current loads nothing
		BaseAppPreferences.getInstance().setCurrentContentsId(a, "none");
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(BaseAppActivity.INTENT_ACTION_LOAD_URL).putExtra("url", "https://launch.example/x"));
		Host.idleFor(200);
		// The loaded URL is unchanged from the launch.example load above.
		assertEquals("https://launch.example/", Host.loadedUrl(a));
	}

	// a page of the origin asks for the camera; true if granted
	private static boolean askCamera(WebChromeClient chrome, String origin) {
		// This is an array so that the anonymous request can set it. Only a grant made during
		// onPermissionRequest counts; a later one reads as false.
		boolean[] granted = {false};
		chrome.onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse(origin); }
			public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
			public void grant(String[] resources) { granted[0] = true; }
			public void deny() { }
		});
		return granted[0];
	}
}
