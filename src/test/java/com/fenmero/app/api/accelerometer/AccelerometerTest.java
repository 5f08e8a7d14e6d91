/*
 * Exercises the accelerometer API through the page bridge: a one-shot reading, a periodic watch
 * and shake detection, each driven by injected sensor readings. The expected values show that
 * readings are reported in units of standard gravity with the sign inverted, so 9.80665 on z comes
 * back as -1.0. The test also checks that the watch drops its sensor listener on pause and
 * registers it again on resume, and that clearing either watch stops its callbacks.
 */
package com.fenmero.app.api.accelerometer;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class AccelerometerTest {
	private static final String API = "fenmero.accelerometer";

	@Test
	public void currentAccelerationAndWatches() throws Exception {
		Activity a = Host.startWithPage();
		Host.sensorReading("accelerometer", null);
		String id = Page.call(Host.webView(a), Page.command(API, "getCurrentAcceleration", new JSONObject())).get(0);
		// The request is sent before any reading exists, so the answer can only come from the
		// reading injected after this pause.
		Host.idleFor(100);
		Host.sensorReading("accelerometer", new JSONArray("[0, 0, 9.80665]"));
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 2000));
		JSONObject r = Page.answer(id).object().getJSONObject("result");
		assertEquals(-1.0, r.getDouble("z"), 1e-6);
		assertEquals(0.0, r.getDouble("x"), 1e-6);

		Host.callApi(a, API, "watchAcceleration", new JSONObject("{\"watchId\":\"w1\",\"frequency\":100}"), 300);
		Host.sensorReading("accelerometer", new JSONArray("[9.80665, 0, 0]"));
		assertTrue(Host.idleUntil(() -> Page.last("nativeCallback", "onWatchAccelerometer") != null, 3000));
		JSONObject e = Page.last("nativeCallback", "onWatchAccelerometer").object().getJSONObject("args");
		assertEquals("w1", e.getString("id"));
		assertEquals(-1.0, e.getDouble("x"), 1e-6);
		// the watch pauses and resumes with the activity
		SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		// The lifecycle is driven by reflection on the activity; the shadow sensor manager must
		// hold no listener while paused and exactly one after resuming.
		ReflectionHelpers.callInstanceMethod(a, "performPause");
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		ReflectionHelpers.callInstanceMethod(a, "performResume", from(boolean.class, false), from(String.class, "test"));
		assertEquals(1, shadowOf(sm).getListeners().size());
		Host.callApi(a, API, "clearWatch", new JSONObject("{\"watchId\":\"w1\"}"), 300);
		// Recorded calls are cleared before the wait, so any onWatchAccelerometer found afterwards
		// was sent after clearWatch.
		Page.calls.clear();
		Host.idleFor(400);
		assertNull(Page.last("nativeCallback", "onWatchAccelerometer"));

		Host.callApi(a, API, "watchShake", new JSONObject(), 300);
		Host.sensorReading("accelerometer", new JSONArray("[30, 30, 30]"));
		assertTrue(Host.idleUntil(() -> Page.last("nativeCallback", "onWatchShake") != null, 2000));
		Host.callApi(a, API, "clearWatchShake", new JSONObject(), 300);
		Page.calls.clear();
		// Another large reading after clearWatchShake, with calls cleared first, so a callback
		// here could only come from a watch that should be gone.
		Host.sensorReading("accelerometer", new JSONArray("[-30, -30, -30]"));
		Host.idleFor(400);
		assertNull(Page.last("nativeCallback", "onWatchShake"));
	}
}
