/*
 * Sends each console level through the page bridge with mixed arguments and expects a log entry at
 * the matching Android level. It then opens the console list activity, checks its five entries
 * with the newest first, and checks its clear and close menu items.
 */
package com.fenmero.app.api.console;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.AppResources;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ConsoleTest {
	@Test
	public void logsGoToTheLogAndTheConsoleList() throws Exception {
		Activity a = Host.startWithPage();
		String[] methods = {"verbose", "debug", "info", "warn", "error"};
		int[] levels = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
		for (int i = 0; i < methods.length; i++) {
			// The arguments are an int, a double, a string and a boolean, expected joined by
			// newlines, e.g. for i = 1 the message "1\n1.5\ndebug\ntrue".
			JSONObject args = new JSONObject().put("args", new org.json.JSONArray("[" + i + ", 1.5, \"" + methods[i] + "\", true]"));
			assertEquals("nativeResolve", Host.callApi(a, "fenmero.console", methods[i], args, 5000).name);
			String message = i + "\n1.5\n" + methods[i] + "\ntrue";
			final int level = levels[i];
			assertTrue(message, ShadowLog.getLogs().stream().anyMatch(l -> l.type == level && message.equals(l.msg)));
		}

		assertEquals("nativeResolve", Host.callApi(a, "fenmero.console", "show", new JSONObject(), 5000).name);
		// show must start an activity; its intent is used to build ConsoleLogActivity so the list
		// can be inspected.
		Intent intent = shadowOf(a).getNextStartedActivity();
		ConsoleLogActivity console = Robolectric.buildActivity(ConsoleLogActivity.class, intent).setup().get();
		RecyclerView list = console.findViewById(AppResources.id.fenmero_list_fragment);
		assertEquals(5, list.getAdapter().getItemCount());
		TextView newest = list.getChildAt(0).findViewById(AppResources.id.fenmero_log_message);
		// Row 0 holds the error call, the last one sent, so the list shows the newest entry first.
		assertEquals("4\n1.5\nerror\ntrue", newest.getText().toString());

		assertTrue(shadowOf(console).clickMenuItem(AppResources.id.menu_clear));
		assertEquals(0, list.getAdapter().getItemCount());
		assertTrue(shadowOf(console).clickMenuItem(AppResources.id.menu_close));
		assertTrue(console.isFinishing());
	}
}
