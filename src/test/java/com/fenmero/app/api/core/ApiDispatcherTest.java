/*
 * Checks how page commands are dispatched to native API methods. The tests cover a known method's
 * result, the permission prompt before a guarded method, and a batch in which unknown APIs or
 * methods are rejected without stopping the commands around them. Each test starts its own
 * activity with a page.
 */
package com.fenmero.app.api.core;

import android.Manifest;
import android.app.Activity;
import android.util.DisplayMetrics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ApiDispatcherTest {

	@Test
	public void getDisplayInfoResolvesWithTheDisplay() throws Exception {
		Activity a = Host.startWithPage();
		// The reported width and height must equal the default display's metrics, and the test
		// expects the orientation PORTRAIT.
		Page.Call c = Host.callApi(a, "fenmero.device", "getDisplayInfo", new JSONObject(), 5000);
		assertEquals("nativeResolve", c.name);
		JSONObject result = c.object().getJSONObject("result");
		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		assertEquals("PORTRAIT", result.getString("orientation"));
		assertEquals(metrics.widthPixels, result.getInt("width"));
		assertEquals(metrics.heightPixels, result.getInt("height"));
		assertEquals("nativeResolve", Host.callApi(a, "fenmero.device", "keepScreenOn", new JSONObject().put("enable", true), 5000).name);
	}

	@Test
	public void permissionIsAskedThenMethodRunsOrIsRejected() throws Exception {
		Activity a = Host.startWithPage();
		// With the prompt answered no, getPushToken asks for POST_NOTIFICATIONS alone and then
		// rejects with PERMISSION_DENIED; answered yes, the same call resolves with a pushToken.
		Host.permissionAnswer = false;
		Page.Call denied = Host.callApi(a, "fenmero.device", "getPushToken", new JSONObject(), 5000);
		assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
				Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
		assertEquals("nativeReject", denied.name);
		assertEquals("PERMISSION_DENIED", denied.object().getString("error"));

		Host.permissionAnswer = true;
		Page.Call granted = Host.callApi(a, "fenmero.device", "getPushToken", new JSONObject(), 5000);
		assertEquals("nativeResolve", granted.name);
		assertTrue(granted.object().getJSONObject("result").has("pushToken"));
	}

	@Test
	public void oneRequestTakesEveryQueuedCommandAndRejectsUnknownOnes() throws Exception {
		Activity a = Host.startWithPage();
		// The number of calls the page recorded before the batch marks where the fetch count below
		// starts.
		int fetches = Page.calls.size();
		List<String> ids = Page.call(Host.webView(a), Page.command("fenmero.device", "getDisplayInfo", new JSONObject()),
				Page.command("fenmero.device", "noSuchMethod", new JSONObject()),
				Page.command("fenmero.nosuch", "getDisplayInfo", new JSONObject()),
				Page.command("fenmero.device", "getScreenBacklightLevel", new JSONObject()));
		// All four ids must get an answer: the known commands in positions 0 and 3 resolve, while
		// the unknown method and the unknown API between them reject.
		assertTrue(Host.idleUntil(() -> ids.stream().allMatch(id -> Page.answer(id) != null), 5000));
		assertEquals("nativeResolve", Page.answer(ids.get(0)).name);
		assertEquals("nativeReject", Page.answer(ids.get(1)).name);
		assertEquals("nativeReject", Page.answer(ids.get(2)).name);
		assertEquals("nativeResolve", Page.answer(ids.get(3)).name);
		// Exactly four nativeFetchApi calls are recorded after the mark, as many as the commands
		// sent.
		assertEquals(4, Page.calls.subList(fetches, Page.calls.size()).stream().filter(c -> c.name.equals("nativeFetchApi")).count());
	}
}
