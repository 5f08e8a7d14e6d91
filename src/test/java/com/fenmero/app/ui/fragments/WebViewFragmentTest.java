/*
 * Robolectric tests that launch the app to its index page through Host, play user input on the
 * fragment's views and check what the WebView loads. One test checks the native slide menu, first
 * with the default items from the installed settings and then with items the page sets. The other
 * checks that pulling the page down reloads it, and how the progress bar and the swipe layout
 * change as the page starts and finishes.
 */
package com.fenmero.app.ui.fragments;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmero.app.R;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.ui.TestContents;
import com.fenmero.app.ui.views.AppWebView;

import host.Host;
import host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WebViewFragmentTest {

	/**
	 * Returns the first child of the container with the given id; the menu's item views are that
	 * child's children.
	 */
	private static ViewGroup menu(Activity a, int id) {
		return (ViewGroup) ((ViewGroup) a.findViewById(id)).getChildAt(0);
	}

	@Test
	public void slideMenu() throws Exception {
		String png = TestContents.PNG;
		// The settings put the menu at the bottom with two default items, m1 and m2, linked to
		// one.html and two.html; every image file gets the same PNG bytes.
		TestContents.install("NATIVE_SLIDE_MENU=true\nNATIVE_SLIDE_MENU_POSITION=bottom\nNATIVE_SLIDE_MENU_DEFAULT_COUNT=2\n"
						+ "NATIVE_SLIDE_MENU_DEFAULT_IMAGES=m1,m2\nNATIVE_SLIDE_MENU_DEFAULT_URLS=one.html,two.html", TestContents.ALLOW_ALL,
				"slide_menu/m1.png", png, "slide_menu/m2.png", png, "slide_menu/m3.png", png, "slide_menu/m3_selected.png", png);
		Activity a = Host.startWithPage();
		assertTrue(a.findViewById(R.id.fenmeroSlideMenuScrollBottom).isShown());
		assertFalse(a.findViewById(R.id.fenmeroSlideMenuScrollTop).isShown());
		ViewGroup items = menu(a, R.id.fenmeroSlideMenuScrollBottom);
		// Two items, matching the default count of 2.
		assertEquals(2, items.getChildCount());
		// a tap loads the item's URL
		items.getChildAt(1).performClick();
		assertTrue(Host.loadedUrl(a).endsWith("/web/two.html"));

		// the page's items (fenmero.slidemenu: WebContents.setSlideMenu, then the WebView tells its fragment)
		assertTrue(ContentsManager.getInstance().getCurrentContents(a).setSlideMenu(a, new String[] {"m3"}, new String[] {"three.html"}));
		Host.webView(a).notifyFragment();
		// Idling lets the fragment rebuild the menu, so the items are looked up again and the
		// earlier reference is not reused.
		Host.idleFor(200);
		items = menu(a, R.id.fenmeroSlideMenuScrollBottom);
		assertEquals(1, items.getChildCount());
		items.getChildAt(0).performClick();
		assertTrue(Host.loadedUrl(a).endsWith("/web/three.html"));
	}

	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Downtime and event time are the same instant; x is the view's horizontal center.
		MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pullToRefreshAndProgress() throws Exception {
		Activity a = Host.startWithPage();
		AppWebView w = Host.webView(a);
		// The WebView sits three levels below the SwipeRefreshLayout in this layout.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) w.getParent().getParent().getParent();
		View progress = a.findViewById(R.id.fenmeroProgress);

		// pulling the page down reloads it
		touch(swipe, MotionEvent.ACTION_DOWN, 10);
		// Nine moves drag 440 pixels below the touch-down point, far enough for the layout to
		// start refreshing, as the next assertion checks.
		for (int y = 50; y <= 450; y += 50) {
			touch(swipe, MotionEvent.ACTION_MOVE, y);
		}
		touch(swipe, MotionEvent.ACTION_UP, 450);
		assertTrue(swipe.isRefreshing());
		// Robolectric draws no frames: the host ends the spinner's animation as the display would
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
		Host.idleFor(200);
		assertEquals(1, shadowOf(w).getReloadInvocations());
		// The layout stays disabled until the page finishes loading.
		assertFalse(swipe.isEnabled());

		// the progress bar shows while the page loads and hides when it is done
		WebViewClient client = shadowOf(w).getWebViewClient();
		client.onPageStarted(w, w.getUrl(), null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(w, w.getUrl());
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(swipe.isEnabled());
		assertFalse(swipe.isRefreshing());
	}
}
