/*
 * Runs the Wi-Fi API with both location permissions granted before each test and the radio state
 * set through DeviceParts, checking the answers with the radio on and off. The result and error
 * helpers expect opposite outcomes. Each uses the raw answer JSON as its failure message when the
 * call went the other way.
 */
package com.fenmero.app.api.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import host.DeviceParts;
import host.Host;
import host.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WiFiTest {
	private Activity a;

	@Before
	public void start() throws Exception {
		a = Host.startWithPage();
		// the user allowed the app the location the Wi-Fi names need
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Every method is called with an empty argument object.
	 */
	Page.Call call(String method) throws Exception {
		return Host.callApi(a, "fenmero.wifi", method, new JSONObject(), 10000);
	}

	Object result(String method) throws Exception {
		Page.Call c = call(method);
		assertEquals(c.json, "nativeResolve", c.name);
		return c.object().get("result");
	}

	String error(String method) throws Exception {
		Page.Call c = call(method);
		assertEquals(c.json, "nativeReject", c.name);
		return c.object().getString("error");
	}

	@Test
	public void radioOn() throws Exception {
		// The name given as "Cafe" in quotes comes back as Cafe beside Shop in the SSID list
		// below.
		DeviceParts.setWifi(true, "Home", "aa:bb:cc:dd:ee:ff", new JSONArray().put("\"Cafe\"").put("Shop"));
		assertEquals("WIFI_ON", result("getStatus"));
		assertEquals("Home", result("getCurrentSSID"));
		assertEquals("aa:bb:cc:dd:ee:ff", result("getCurrentBSSID"));
		assertEquals("[\"Cafe\",\"Shop\"]", result("getSSIDList").toString());
		JSONArray aps = (JSONArray) result("getAccessPointList");
		assertEquals(2, aps.length());
		JSONObject ap = aps.getJSONObject(0);
		// The five fields are joined so that one assertion shows them all for the first access
		// point.
		assertEquals("Cafe 02:00:00:00:00:00 2412 -50 [WPA2-PSK-CCMP][ESS]", ap.getString("ssid") + " " + ap.getString("bssid") + " "
				+ ap.getInt("frequency") + " " + ap.getInt("level") + " " + ap.getString("capabilities"));
		JSONArray v4 = (JSONArray) result("getCurrentIPv4Address");
		for (int i = 0; i < v4.length(); i++) {
			// Each IPv4 address must be a dotted quad outside 127.x; an empty array passes.
			assertTrue(v4.getString(i), v4.getString(i).matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !v4.getString(i).startsWith("127."));
		}
		// Only the type of the IPv6 answer is checked.
		assertTrue(result("getCurrentIPv6Address") instanceof JSONArray);
		// Android 10 and later let no app switch or configure Wi-Fi
		for (String method : new String[] {"on", "off", "connect", "getConfiguredNetworks", "hadConnected"}) {
			// The method name is the failure message, showing which call answered differently.
			assertEquals(method, "NOT_SUPPORTED_IN_ANDROID10", error(method));
		}
	}

	@Test
	public void radioOff() throws Exception {
		// With the radio off getStatus still resolves, while SSID and BSSID reject with
		// NOT_SUPPORTED and the list calls with DISCONNECT.
		DeviceParts.setWifi(false, null, null, null);
		assertEquals("WIFI_OFF", result("getStatus"));
		assertEquals("NOT_SUPPORTED", error("getCurrentSSID"));
		assertEquals("NOT_SUPPORTED", error("getCurrentBSSID"));
		assertEquals("DISCONNECT", error("getSSIDList"));
		assertEquals("DISCONNECT", error("getAccessPointList"));
	}
}
