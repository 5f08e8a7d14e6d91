/*
 * Checks that the globalization API answers from the device locale set by the Robolectric
 * qualifier fr-rFR. Language, locale name and country must come back as French values, and
 * dateToString must format dates the way the JVM's default DateFormat does.
 */
package com.fenmero.app.api.globalization;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class, qualifiers = "fr-rFR")
public class GlobalizationTest {
	private static String value(Activity a, String method) throws Exception {
		return Host.callApi(a, "fenmero.globalization", method, new JSONObject(), 5000).object().getJSONObject("result").getString("value");
	}

	@Test
	public void followsTheDeviceLocale() throws Exception {
		Activity a = Host.startWithPage();
		assertEquals("French", value(a, "getPreferredLanguage"));
		assertEquals("fr_FR", value(a, "getLocaleName"));
		assertEquals("FR", value(a, "getCountry"));
		assertEquals(DateFormat.getDateInstance().format(new Date()), value(a, "dateToString"));
		// With a date of 0, the answer must equal new Date(0) formatted the same way, so the
		// supplied date is used rather than the current time.
		assertEquals(DateFormat.getDateInstance().format(new Date(0)), Host.callApi(a, "fenmero.globalization", "dateToString",
				new JSONObject().put("date", 0), 5000).object().getJSONObject("result").getString("value"));
	}
}
