/*
 * Checks that getCurrentConnectionType answers WIFI while the host network is up and NONE after it
 * is taken down, with the same page and five seconds allowed for each call.
 */
package com.fenmero.app.api.connection;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ConnectionTest {
	@Test
	public void answersTheCurrentConnectionType() throws Exception {
		Activity a = Host.startWithPage();
		Host.setNetwork(true);
		assertEquals("WIFI", Host.callApi(a, "fenmero.connection", "getCurrentConnectionType", new JSONObject(), 5000).object().getString("result"));
		Host.setNetwork(false);
		assertEquals("NONE", Host.callApi(a, "fenmero.connection", "getCurrentConnectionType", new JSONObject(), 5000).object().getString("result"));
	}
}
