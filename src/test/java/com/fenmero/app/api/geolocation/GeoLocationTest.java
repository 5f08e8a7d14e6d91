/*
 * Tests the geolocation API with fixes injected through Host.locationFix as latitude, longitude
 * and altitude. A pending getCurrentPosition resolves on the next fix, and a fix younger than
 * maximumAge answers at once. A watch emits onWatchPosition callbacks until cleared, and with no
 * fix a timeout rejects.
 */
package com.fenmero.app.api.geolocation;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class GeoLocationTest {
	private static final String API = "fenmero.geolocation";

	@Test
	public void positionWatchAndMaximumAge() throws Exception {
		Activity a = Host.startWithPage();
		Host.permissionAnswer = true;
		// The request is sent and the loop idles 200 ms before the fix is injected, so the answer
		// must come from a fix that arrives after the request.
		String id = Page.call(Host.webView(a), Page.command(API, "getCurrentPosition", new JSONObject())).get(0);
		Host.idleFor(200);
		Host.locationFix(35.68, 139.76, 40);
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 2000));
		JSONObject r = Page.answer(id).object().getJSONObject("result");
		assertEquals(35.68, r.getJSONObject("coords").getDouble("latitude"), 1e-9);
		assertEquals(40.0, r.getJSONObject("coords").getDouble("altitude"), 1e-9);

		// a fix younger than maximumAge answers at once
		Page.Call c = Host.callApi(a, API, "getCurrentPosition", new JSONObject("{\"maximumAge\":60000}"), 1000);
		assertEquals("nativeResolve", c.name);
		assertEquals(139.76, c.object().getJSONObject("result").getJSONObject("coords").getDouble("longitude"), 1e-9);

		Host.callApi(a, API, "watchPosition", new JSONObject("{\"watchId\":\"g1\"}"), 300);
		Host.locationFix(34.69, 135.50, 10);
		// Watch updates arrive as nativeCallback calls named onWatchPosition, whose args carry the
		// watch id g1 and the new coordinates.
		assertTrue(Host.idleUntil(() -> Page.last("nativeCallback", "onWatchPosition") != null, 2000));
		JSONObject e = Page.last("nativeCallback", "onWatchPosition").object().getJSONObject("args");
		assertEquals("g1", e.getString("id"));
		assertEquals(34.69, e.getJSONObject("coords").getDouble("latitude"), 1e-9);
		Host.callApi(a, API, "clearWatch", new JSONObject("{\"watchId\":\"g1\"}"), 300);
		// Clearing the recorded calls after clearWatch means any onWatchPosition found after the
		// next fix would be new, and none may arrive.
		Page.calls.clear();
		Host.locationFix(33.59, 130.40, 10);
		Host.idleFor(200);
		assertNull(Page.last("nativeCallback", "onWatchPosition"));
	}

	@Test
	public void timeout() throws Exception {
		Activity a = Host.startWithPage();
		Host.permissionAnswer = true;
		// No fix is injected, so the 300 ms timeout passes and the call rejects with code TIMEOUT
		// and an empty message.
		Page.Call c = Host.callApi(a, API, "getCurrentPosition", new JSONObject("{\"timeout\":300}"), 3000);
		assertEquals("nativeReject", c.name);
		JSONObject error = c.object().getJSONObject("error");
		assertEquals("TIMEOUT", error.getString("code"));
		assertEquals("", error.getString("message"));
	}
}
