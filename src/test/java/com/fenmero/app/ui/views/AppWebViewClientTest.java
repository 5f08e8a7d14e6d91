package com.fenmero.app.ui.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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
		assertEquals("https://allowed.example/page", Host.loadedUrl(a));
		assertNotNull(Page.last("nativeFireWhitelistBlockedEvent", "blocked.example\\/page\",\"default\""));

		// urlscheme scope: an allowed scheme leaves through the Intent started; another is blocked and handled
		assertTrue(Page.open(w, "tel:0123"));
		Intent tel = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals("tel:0123", tel.getDataString());
		assertTrue(Page.open(w, "sms:0123"));
		Host.idleFor(200);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("https://allowed.example/page", Host.loadedUrl(a));
		assertNotNull(Page.last("nativeFireWhitelistBlockedEvent", "\"sms:0123\",\"urlscheme\""));

		// a page for the browser leaves through its Intent
		assertTrue(Page.open(w, "https://allowed.example/doc?launch_browser=yes"));
		assertEquals("https://allowed.example/doc", shadowOf(a).getNextStartedActivity().getDataString());

		// launch_url scope: LOAD_URL (a url link) loads only the URLs it allows
		Page.open(w, "https://allowed.example/?url=" + Uri.encode("https://blocked.example/"));
		Host.idleFor(200);
		assertEquals("https://allowed.example/page", Host.loadedUrl(a));
		Page.open(w, "https://allowed.example/?url=" + Uri.encode("https://launch.example/"));
		Host.idleFor(200);
		assertEquals("https://launch.example/", Host.loadedUrl(a));
	}
}
