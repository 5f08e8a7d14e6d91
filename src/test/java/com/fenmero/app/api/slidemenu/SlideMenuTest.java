/*
 * Installs contents whose configuration turns on a native slide menu with two default entries,
 * then checks that the menu reported by getCurrentMenu and the number of item views follow setMenu
 * and resetMenu. The item container is looked up once and kept, so the later counts show that same
 * view group being refilled. Rejections are checked for an entry whose image has no files and for
 * arguments with no menu.
 */
package com.fenmero.app.api.slidemenu;

import android.app.Activity;
import android.view.ViewGroup;

import com.fenmero.app.AppResources;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import static com.fenmero.app.api.tab.TabTest.PNG1;
import static com.fenmero.app.api.tab.TabTest.install;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class SlideMenuTest {
	private static Page.Call call(Activity a, String method, String args) throws Exception {
		return Host.callApi(a, "fenmero.slidemenu", method, new JSONObject(args), 5000);
	}

	private static JSONArray menu(Activity a) throws Exception {
		return call(a, "getCurrentMenu", "{}").object().getJSONArray("result");
	}

	@Test
	public void getSetAndResetTheSlideMenu() throws Exception {
		// Files for image c are installed though c is not a default, so the later setMenu naming c
		// has images to load while one naming missing has none.
		install("NATIVE_SLIDE_MENU=true\nNATIVE_SLIDE_MENU_DEFAULT_COUNT=2\nNATIVE_SLIDE_MENU_DEFAULT_IMAGES=a,b\nNATIVE_SLIDE_MENU_DEFAULT_URLS=a.html,b.html",
				"slide_menu/a.png", PNG1, "slide_menu/a_selected.png", PNG1, "slide_menu/b.png", PNG1, "slide_menu/b_selected.png", PNG1,
				"slide_menu/c.png", PNG1, "slide_menu/c_selected.png", PNG1);
		Activity a = Host.startWithPage();
		ViewGroup items = (ViewGroup) ((ViewGroup) a.findViewById(AppResources.id.fenmeroSlideMenuScrollTop)).getChildAt(0);
		assertEquals(2, items.getChildCount());
		JSONArray menu = menu(a);
		assertEquals(2, menu.length());
		assertEquals("b", menu.getJSONObject(1).getString("image"));
		assertEquals("b.html", menu.getJSONObject(1).getString("url"));

		assertEquals("nativeResolve", call(a, "setMenu", "{\"menu\":[{\"image\":\"c\",\"url\":\"c.html\"}]}").name);
		// The item count is read only after idling, so the rebuild is not required to be done when
		// setMenu answers.
		Host.idleFor(100);
		assertEquals(1, items.getChildCount());
		assertEquals("c.html", menu(a).getJSONObject(0).getString("url"));
		assertEquals("nativeReject", call(a, "setMenu", "{\"menu\":[{\"image\":\"missing\",\"url\":\"m.html\"}]}").name);
		assertEquals("nativeReject", call(a, "setMenu", "{}").name);

		// resetMenu restores the entries from the configuration properties, not the last menu set,
		// so image a comes back first.
		assertEquals("nativeResolve", call(a, "resetMenu", "{}").name);
		Host.idleFor(100);
		assertEquals(2, items.getChildCount());
		assertEquals("a", menu(a).getJSONObject(0).getString("image"));
	}
}
