/*
 * Supplies an install helper, also used by other tests, that packs a contents archive into the
 * app's files directory and makes it the current contents, much as an update would. The test then
 * uses it to build a two-tab bottom bar and checks that setBadge and changeTabImage change that
 * bar. Tab views are found by child position, so the test depends on the order of views inside
 * each tab.
 */
package com.fenmero.app.api.tab;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenmero.app.AppResources;
import com.fenmero.app.contents.ContentsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class TabTest {
	/**
	 * Shared by static import with other tests; the width check below expects images written from
	 * PNG3 to load three times as wide as those written from PNG1.
	 */
	public static final byte[] PNG1 = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGD4DwABBAEAX+XDSwAAAABJRU5ErkJggg==");
	public static final byte[] PNG3 = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAADCAYAAABWKLW/AAAAEElEQVR4nGNgYGD4j4RxcAChhQj4KjBDGAAAAABJRU5ErkJggg==");

	// makes contents with this configuration and these web/ files the app's current contents, as an update does
	public static void install(String properties, Object... files) throws Exception {
		Context app = Host.application();
		File zip = new File(app.getFilesDir(), "contents.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Every archive gets index.html, a whitelist allowing everything and a configuration
			// built from properties. The regex turns each name=value line into a property element:
			// NATIVE_TAB_COUNT=2 becomes <property name="NATIVE_TAB_COUNT">2</property>. The
			// newline is optional, so the last line needs none.
			Object[] base = {"index.html", "<html></html>".getBytes(), "whitelist.xml", "<fenmero-whitelist><allowed>*</allowed></fenmero-whitelist>".getBytes(),
					"fenmero-config.xml", ("<fenmero-configuration>" + properties.replaceAll("(\\w+)=([^\n]*)\n?", "<property name=\"$1\">$2</property>") + "</fenmero-configuration>").getBytes()};
			for (Object[] list : new Object[][]{base, files}) {
				// Files come as alternating name and byte[] pairs, so an odd count throws
				// ArrayIndexOutOfBoundsException, and a value that is not a byte[] throws
				// ClassCastException.
				for (int i = 0; i < list.length; i += 2) {
					// Every entry is placed under web/, so the names passed in are relative to the
					// web root.
					out.putNextEntry(new ZipEntry("web/" + list[i]));
					out.write((byte[]) list[i + 1]);
				}
			}
		}
		ContentsManager manager = ContentsManager.getInstance();
		// A contents record is made for the archive with version 1, and its id is made current, so
		// the page started next loads these files.
		manager.setCurrentContents(app, manager.createContents(app, 1, Uri.fromFile(zip).toString()).getId());
	}

	@Test
	public void setBadgeAndChangeTabImageUpdateTheTabBar() throws Exception {
		install("NATIVE_TAB_BAR=true\nNATIVE_TAB_COUNT=2\nNATIVE_TAB_URL1=index.html\nNATIVE_TAB_URL2=index.html\nNATIVE_TAB_POSITION=bottom",
				"tab/tab_btn_1_off.png", PNG1, "tab/tab_btn_1_on.png", PNG1, "tab/tab_btn_2_off.png", PNG1, "tab/tab_btn_2_on.png", PNG1,
				"tab2/tab_btn_1_off.png", PNG3, "tab2/tab_btn_1_on.png", PNG3, "tab2/tab_btn_2_off.png", PNG3, "tab2/tab_btn_2_on.png", PNG3);
		Activity a = Host.startWithPage();
		ViewGroup tabBar = a.findViewById(AppResources.id.fenmeroTabBarBottom);
		assertEquals(2, tabBar.getChildCount());

		assertEquals("nativeResolve", Host.callApi(a, "fenmero.tab", "setBadge", new JSONObject("{\"tab\":2,\"num\":7}"), 5000).name);
		// Inside each tab the image button is child 0 and the badge text child 2; API tab 2 is
		// view index 1, so tab numbers in the API start at 1.
		TextView badge = (TextView) ((ViewGroup) tabBar.getChildAt(1)).getChildAt(2);
		assertEquals("7", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		Drawable before = ((ImageButton) ((ViewGroup) tabBar.getChildAt(1)).getChildAt(0)).getDrawable();
		assertEquals("nativeResolve", Host.callApi(a, "fenmero.tab", "changeTabImage", new JSONObject("{\"folder\":\"tab2\"}"), 5000).name);
		Drawable after = ((ImageButton) ((ViewGroup) tabBar.getChildAt(1)).getChildAt(0)).getDrawable();
		// The drawable's width tells which folder the button now loads from: tab2 images come out
		// three times as wide as tab images.
		assertEquals(3 * before.getIntrinsicWidth(), after.getIntrinsicWidth());
		// Swapping the image folder keeps the badge set before it.
		assertEquals("7", ((TextView) ((ViewGroup) tabBar.getChildAt(1)).getChildAt(2)).getText().toString());
	}
}
