/*
 * Checks that key watches registered from the page produce onKeyDown and onKeyUp callbacks, that
 * they keep working after the activity is paused and resumed, and that clearing one watch stops
 * only its own event. Events are counted among the nativeCallback calls that Page records.
 */
package com.fenmero.app.api.keyboard;

import android.app.Activity;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class KeyboardTest {
	private static long count(String event) {
		// Counts every nativeCallback recorded so far whose JSON names the event as callbackName,
		// so the counts asserted below grow with each key.
		return Page.calls.stream().filter(c -> c.name.equals("nativeCallback") && c.json.contains("\"callbackName\":\"" + event + "\"")).count();
	}

	private static void watch(Activity a, String method) throws Exception {
		// Sends the command without waiting for an answer, then idles so the watch is in place
		// before the next key.
		Page.call(Host.webView(a), Page.command("fenmero.keyboard", method, new JSONObject()));
		Host.idleFor(100);
	}

	@Test
	public void watchesKeysAcrossPauseAndResumeUntilCleared() throws Exception {
		Activity a = Host.startWithPage();
		watch(a, "watchKeyDown");
		watch(a, "watchKeyUp");
		Host.act(a, new JSONObject("{\"key\":\"A\"}"));
		Host.idleFor(100);
		assertEquals(1, count("onKeyDown"));
		assertEquals(1, count("onKeyUp"));
		JSONObject args = new JSONObject(Page.last("nativeCallback", "onKeyDown").object().get("args").toString());
		assertEquals(KeyEvent.KEYCODE_A, args.getInt("keyCode"));
		assertEquals(false, args.getBoolean("shiftKey"));

		// the system pauses and resumes the activity as ActivityController does
		ReflectionHelpers.callInstanceMethod(a, "performPause");
		// The watches must survive this pause and resume: key B below adds one more of each event.
		ReflectionHelpers.callInstanceMethod(a, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
		Host.act(a, new JSONObject("{\"key\":\"B\"}"));
		Host.idleFor(100);
		assertEquals(2, count("onKeyDown"));
		assertEquals(2, count("onKeyUp"));

		watch(a, "clearWatchKeyDown");
		Host.act(a, new JSONObject("{\"key\":\"C\"}"));
		Host.idleFor(100);
		// After clearWatchKeyDown only key-up events still arrive: the down count stays at 2 while
		// the up count rises to 3.
		assertEquals(2, count("onKeyDown"));
		assertEquals(3, count("onKeyUp"));
		watch(a, "clearWatchKeyUp");
		Host.act(a, new JSONObject("{\"key\":\"D\"}"));
		Host.idleFor(100);
		assertEquals(3, count("onKeyUp"));
	}
}
