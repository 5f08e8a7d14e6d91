/*
 * Tests the compass API with injected magnetometer and accelerometer readings and a location fix
 * near Tokyo, which brings in magnetic declination. It checks a one-shot heading, a watched
 * heading with its watch id, clearing that watch, and a rejection when no magnetometer reading is
 * available.
 */
package com.fenmero.app.api.compass;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class CompassTest {
	private static final String API = "fenmero.compass";

	@Test
	public void headingWithDeclination() throws Exception {
		Activity a = Host.startWithPage();
		Host.permissionAnswer = true;
		Host.sensorReading("accelerometer", null);
		Host.sensorReading("magnetometer", null);
		String id = Page.call(Host.webView(a), Page.command(API, "getCurrentHeading", new JSONObject())).get(0);
		Host.idleFor(200);
		// The fix arrives after the request is sent, and the true heading must still use the
		// declination at this position.
		Host.locationFix(35.68, 139.76, 40);
		Host.idleFor(100);
		Host.sensorReading("magnetometer", new JSONArray("[0, 30, -30]"));
		Host.sensorReading("accelerometer", new JSONArray("[0, 0, 9.8]"));
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 2000));
		JSONObject r = Page.answer(id).object().getJSONObject("result");
		assertEquals(0.0, r.getDouble("magneticHeading"), 0.5);
		// Tokyo's declination is some 7 degrees west
		assertEquals(-7.5, r.getDouble("headingAccuracy"), 1.5);
		// The magnetic heading is about 0, so the true heading wraps: 0 plus a declination near
		// -7.5 gives about 352.5, that is 360 plus headingAccuracy.
		assertEquals(360 + r.getDouble("headingAccuracy"), r.getDouble("trueHeading"), 0.01);

		assertEquals("nativeResolve", Host.callApi(a, API, "watchHeading", new JSONObject("{\"watchId\":\"h1\",\"frequency\":100}"), 2000).name);
		Host.sensorReading("magnetometer", new JSONArray("[30, 0, -30]"));
		Host.sensorReading("accelerometer", new JSONArray("[0, 0, 9.8]"));
		assertTrue(Host.idleUntil(() -> Page.last("nativeCallback", "onWatchHeading") != null, 3000));
		JSONObject e = Page.last("nativeCallback", "onWatchHeading").object().getJSONObject("args");
		assertEquals("h1", e.getString("id"));
		// With the device flat, a field along +x reads as a heading of 270.
		assertEquals(270.0, e.getDouble("magneticHeading"), 0.5);
		assertEquals("nativeResolve", Host.callApi(a, API, "clearWatch", new JSONObject("{\"watchId\":\"h1\"}"), 2000).name);
		Page.calls.clear();
		Host.idleFor(400);
		assertNull(Page.last("nativeCallback", "onWatchHeading"));
	}

	@Test
	public void missingMagnetometerRejects() throws Exception {
		Activity a = Host.startWithPage();
		Host.permissionAnswer = true;
		Host.sensorReading("accelerometer", null);
		// No magnetometer reading is ever set up in this test, so getCurrentHeading must reject.
		Page.Call c = Host.callApi(a, API, "getCurrentHeading", new JSONObject(), 2000);
		assertEquals("nativeReject", c.name);
	}
}
