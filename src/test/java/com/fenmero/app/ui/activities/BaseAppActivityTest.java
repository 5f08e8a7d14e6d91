/*
 * Checks the web activity's native features under Robolectric. Each test installs contents through
 * TestContents with config properties and extra web files, then starts the app with Host. It then
 * works the tab bar, navigation bar, LauncherActivity windows, back key, file chooser, page events
 * or screen settings. Results are read from views, fragments, started intents and the WebView
 * shadow's counters. follow pairs each page opened with an entry pushed to the shadow WebView's
 * history, so back and forward have somewhere to go, and page events are checked through what Page
 * recorded of the calls made to the page.
 */
package com.fenmero.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmero.app.R;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.TestContents;
import com.fenmero.app.ui.views.AppWebView;
import com.fenmero.app.ui.views.NativeTabBarView;

import host.Host;
import host.Page;
import keyboard.Keyboard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.class, Keyboard.class, Keyboard.Screen.class})
public class BaseAppActivityTest {

	// a link followed in the page; the WebView keeps the page in its history
	private static void follow(AppWebView w, String url) {
		Page.open(w, url);
		shadowOf(w).pushEntryToHistory(url);
	}

	private static View tab(Activity a, int index) {
		// Each item of the top tab bar is a group whose first child is the tab's button and whose
		// third child is its badge; index counts from 0.
		return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.fenmeroTabBarTop)).getChildAt(index)).getChildAt(0);
	}

	@Test
	public void tabBar() throws Exception {
		// Two tabs at the top, tab 1 at index.html and tab 2 at two.html; a tap on the current tab
		// reloads it, and tab 1 reloads whenever it is shown again; tab2/tab_btn_2_off.png is the
		// image sendTabFolder picks up later.
		TestContents.install("NATIVE_TAB_BAR=true\nNATIVE_TAB_COUNT=2\nNATIVE_TAB_URL1=index.html\nNATIVE_TAB_URL2=two.html\n"
						+ "NATIVE_TAB_POSITION=top\nNATIVE_TAB_TAP_RELOAD=true\nNATIVE_TAB_AUTO_RELOAD1=true",
				TestContents.ALLOW_ALL, "two.html", "two", "other.html", "other", "tab2/tab_btn_2_off.png", TestContents.PNG);
		Activity a = Host.startWithPage();
		FragmentManager fm = ((FragmentActivity) a).getSupportFragmentManager();
		assertTrue(a.findViewById(R.id.fenmeroTabBarTop).isShown());
		assertFalse(a.findViewById(R.id.fenmeroTabBarBottom).isShown());
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.fenmeroTabBarTop)).getChildCount());
		// The first tab's fragment is shown at start and the other is added but hidden; the
		// fragment tags carry the 0-based index.
		assertTrue(fm.findFragmentByTag("com.fenmero.fragment.tabContainer_0").isVisible());
		assertTrue(fm.findFragmentByTag("com.fenmero.fragment.tabContainer_1").isHidden());
		// other.html belongs to neither tab; opening it leaves a tab's URL so that a reload can be
		// seen.
		String other = TestContents.url(a, "other.html");

		// a tap switches to the tab's fragment, which loads its URL
		tab(a, 1).performClick();
		Host.idleFor(200);
		assertTrue(fm.findFragmentByTag("com.fenmero.fragment.tabContainer_0").isHidden());
		assertTrue(Host.loadedUrl(a).endsWith("/two.html"));
		// NATIVE_TAB_TAP_RELOAD: a tap on the current tab loads its URL again
		Page.open(Host.webView(a), other);
		tab(a, 1).performClick();
		Host.idleFor(200);
		assertTrue(Host.loadedUrl(a).endsWith("/two.html"));
		// NATIVE_TAB_AUTO_RELOAD1: coming back to tab 1 loads its URL again
		tab(a, 0).performClick();
		// Leaves tab 1's URL, so after the round trip through tab 2, index.html comes back only
		// through the auto reload.
		Page.open(Host.webView(a), other);
		tab(a, 1).performClick();
		tab(a, 0).performClick();
		Host.idleFor(200);
		assertTrue(Host.loadedUrl(a).endsWith("/index.html"));

		// the badge and the tab image folder
		WebContents contents = ContentsManager.getInstance().getCurrentContents(a);
		// Tab numbers here are 1-based: tab 2 is the view at index 1.
		contents.sendTabBadge(a, 2, 5);
		Host.idleFor(200);
		TextView badge = (TextView) ((ViewGroup) tab(a, 1).getParent()).getChildAt(2);
		assertEquals("5", badge.getText().toString());
		assertTrue(badge.isShown());
		new NativeTabBarView(a, null).setBadgeCount(0, 1); // a bar with no items yet has no badge to set
		// Before sendTabFolder the button's drawable has no image for its current state.
		assertNull(((ImageButton) tab(a, 1)).getDrawable().getCurrent());
		contents.sendTabFolder(a, "tab2");
		Host.idleFor(200);
		// tab2 names the folder written by install, whose tab_btn_2_off.png now backs the button.
		assertTrue(((ImageButton) tab(a, 1)).getDrawable().getCurrent() instanceof BitmapDrawable);
	}

	@Test
	public void navigationBar() throws Exception {
		TestContents.install("NAVIGATION_BAR=true\nDEFAULT_NAVIGATION_BAR_POSITION=top", TestContents.ALLOW_ALL, "two.html", "two");
		Activity a = Host.startWithPage();
		assertTrue(a.findViewById(R.id.fenmeroNavigationBarTop).isShown());
		assertFalse(a.findViewById(R.id.fenmeroNavigationBarBottom).isShown());
		// Hidden in the main activity; clicking it below must not finish that activity.
		assertFalse(a.findViewById(R.id.fenmeroNaviBarCloseButton).isShown());
		AppWebView w = Host.webView(a);
		// The start page and two.html are both in the history, so back has a target.
		shadowOf(w).pushEntryToHistory(Host.loadedUrl(a));
		follow(w, TestContents.url(a, "two.html"));

		a.findViewById(R.id.fenmeroNaviBarBackButton).performClick();
		// Each navigation button makes exactly one call on the WebView.
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		a.findViewById(R.id.fenmeroNaviBarForwardButton).performClick();
		assertEquals(1, shadowOf(w).getGoForwardInvocations());
		a.findViewById(R.id.fenmeroNaviBarReloadButton).performClick();
		assertEquals(1, shadowOf(w).getReloadInvocations());
		a.findViewById(R.id.fenmeroNaviBarBrowseButton).performClick();
		// Browse hands the WebView's current URL to another app through ACTION_VIEW.
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(w.getUrl(), browser.getDataString());
		a.findViewById(R.id.fenmeroNaviBarCloseButton).performClick();
		assertFalse(a.isFinishing());
	}

	// the host starts the LauncherActivity that the app asked for
	private static Activity secondaryWindow(Activity main, String url) {
		AppWebView w = Host.webView(main);
		// Stands for a tap on a target=_blank link to url.
		shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
		// Not a dialog, from a user gesture, with no result message; true means the app took the
		// new window.
		assertTrue(w.getAppWebChromeClient().onCreateWindow(w, false, true, null));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the launcher is built from it and set up
		// here.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
		assertTrue(Host.idleUntil(() -> String.valueOf(Host.loadedUrl(launcher)).endsWith("/two.html"), 5000));
		return launcher;
	}

	@Test
	public void secondaryWindow() throws Exception {
		// TARGET_BLANK=webview sends _blank links to a LauncherActivity window.
		TestContents.install("TARGET_BLANK=webview", TestContents.ALLOW_ALL, "two.html", "two", "three.html", "three");
		Activity main = Host.startWithPage();
		String two = TestContents.url(main, "two.html");
		String three = TestContents.url(main, "three.html");

		// a target=_blank link opens the LauncherActivity with its navigation bar; Close returns
		Activity launcher = secondaryWindow(main, two);
		assertTrue(launcher.findViewById(R.id.fenmeroNavigationBarBottom).isShown());
		launcher.findViewById(R.id.fenmeroNaviBarCloseButton).performClick();
		assertTrue(launcher.isFinishing());
		// CLOSE_LAUNCHER (a close_webview link)
		launcher = secondaryWindow(main, two);
		Page.open(Host.webView(launcher), two + "?close_webview=yes");
		Host.idleFor(200);
		assertTrue(launcher.isFinishing());
		// LOAD_URL (a url link) closes it and loads the URL in the main window
		launcher = secondaryWindow(main, two);
		// Uri.encode keeps the slashes and colon of three's URL inside the url parameter.
		Page.open(Host.webView(launcher), two + "?url=" + Uri.encode(three));
		Host.idleFor(200);
		assertTrue(launcher.isFinishing());
		assertFalse(main.isFinishing());
		assertEquals(three, Host.loadedUrl(main));
	}

	private static void answerDialog(Activity a, int button) {
		// The terminate dialog is found by its fragment tag, and the idle lets the click's result
		// settle.
		DialogFragment f = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("terminate_application");
		((AlertDialog) f.getDialog()).getButton(button).performClick();
		Host.idleFor(200);
	}

	@Test
	public void backKey() throws Exception {
		// Empty properties add no configuration entry, so the app's default back behaviour is
		// tested.
		TestContents.install("", TestContents.ALLOW_ALL, "two.html", "two");
		Activity a = Host.startWithPage();
		FragmentManager fm = ((FragmentActivity) a).getSupportFragmentManager();
		AppWebView w = Host.webView(a);
		shadowOf(w).pushEntryToHistory(Host.loadedUrl(a));
		follow(w, TestContents.url(a, "two.html"));
		// The same BACK key is sent three times; what it does depends on the history and on the
		// dialog.
		JSONObject back = new JSONObject("{\"key\":\"BACK\"}");

		// the key goes back in the history
		Host.act(a, back);
		Host.idleFor(200);
		// The history holds two pages, so the first BACK goes back without asking.
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertNull(fm.findFragmentByTag("terminate_application"));
		// at the first page the terminate dialog asks; Cancel stays
		Host.act(a, back);
		Host.idleFor(200);
		assertNotNull(fm.findFragmentByTag("terminate_application"));
		answerDialog(a, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		// Terminate finishes the app
		Host.act(a, back);
		Host.idleFor(200);
		answerDialog(a, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void fileChooser() throws Exception {
		Activity a = Host.startWithPage();
		AppWebView w = Host.webView(a);
		// Starts as "none", so a later null proves the callback was called with null.
		Object[] picked = {"none"};
		ValueCallback<Uri[]> callback = value -> picked[0] = value;
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
		};

		// <input type=file>: the chooser starts, and the Uri picked goes to the page's callback
		assertTrue(w.getAppWebChromeClient().onShowFileChooser(w, callback, params));
		Host.idleFor(200);
		// The chooser is started for a result, which receiveResult then answers.
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/1");
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertArrayEquals(new Uri[] {uri}, (Uri[]) picked[0]);
		// Cancel hands null
		w.getAppWebChromeClient().onShowFileChooser(w, callback, params);
		Host.idleFor(200);
		chooser = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertNull(picked[0]);
	}

	private static boolean fired(String name, String json) {
		return Page.last(name, json) != null;
	}

	@Test
	public void pageEvents() throws Exception {
		// TestContents.start keeps the controller that configuration changes, pause, stop and
		// restart need.
		ActivityController<? extends Activity> c = TestContents.start();
		Activity a = c.get();
		Host.setNetwork(false);
		Host.idleFor(200);
		assertTrue(fired("nativeFireHTMLEvent", "\"offline\""));
		Host.setNetwork(true);
		Host.idleFor(200);
		assertTrue(fired("nativeFireHTMLEvent", "\"online\""));
		Host.setBattery(15, true);
		Host.idleFor(200);
		// Level 15 gives batterylow, with the level and the flag passed on to the page.
		assertTrue(fired("nativeFireBatteryEvent", "\"batterylow\",15,true"));
		Keyboard.show(a, true);
		Host.idleFor(200);
		assertTrue(fired("nativeFireKeyboardShownEvent", null));
		Keyboard.show(a, false);
		Host.idleFor(200);
		assertTrue(fired("nativeFireKeyboardHiddenEvent", null));
		Host.act(a, new JSONObject("{\"key\":\"VOLUME_UP\"}"));
		Host.idleFor(200);
		assertTrue(fired("nativeFireHTMLEvent", "\"volumeupbutton\""));
		RuntimeEnvironment.setQualifiers("+land");
		// The qualifier alone changes nothing until the controller delivers the new configuration.
		c.configurationChange(new Configuration(a.getResources().getConfiguration()));
		Host.idleFor(200);
		assertTrue(fired("nativeFireHTMLEvent", "\"LANDSCAPE\""));
		// Pausing and stopping yields both pause and background; the reverse path yields
		// foreground and resume.
		c.pause().stop();
		Host.idleFor(200);
		assertTrue(fired("nativeFireHTMLEvent", "\"pause\""));
		assertTrue(fired("nativeFireHTMLEvent", "\"background\""));
		c.restart().start().resume();
		Host.idleFor(200);
		assertTrue(fired("nativeFireHTMLEvent", "\"foreground\""));
		assertTrue(fired("nativeFireHTMLEvent", "\"resume\""));
	}

	@Test
	public void screenSettings() throws Exception {
		TestContents.install("SCREEN_ORIENTATION_PORTRAIT=true\nSCREEN_ORIENTATION_LANDSCAPE=false\nKEEP_SCREEN_ON=true\nSTATUS_BAR=false\n"
				+ "STATUS_BAR_OVERLAY=true\nSYSTEM_UI_NAVIGATION_BAR=false\nSYSTEM_UI_KEEP_IMMERSIVE=true", TestContents.ALLOW_ALL);
		Activity a = Host.startWithPage();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		int flags = a.getWindow().getAttributes().flags;
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// The visibility must equal exactly these three flags: status and navigation bars hidden,
		// in sticky immersive mode.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
				a.getWindow().getDecorView().getSystemUiVisibility());
	}
}
