/*
 * Drives the simplestorage API through the page bridge and checks that set, get, remove and clear
 * behave as a key-value store in which an absent key reads back as a JSON null result.
 */
package com.fenmero.app.api.simplestorage;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class SimpleStorageTest {
	/**
	 * Every storage method here must resolve, so the helper asserts that once and returns the
	 * answer for the calls whose result is read.
	 */
	static Page.Call call(Activity a, String method, String args) throws Exception {
		Page.Call c = Host.callApi(a, "fenmero.simplestorage", method, new JSONObject(args), 5000);
		assertEquals("nativeResolve", c.name);
		return c;
	}

	@Test
	public void setGetRemoveClear() throws Exception {
		Activity a = Host.startWithPage();
		call(a, "set", "{\"key\":\"a\",\"value\":\"1\"}");
		call(a, "set", "{\"key\":\"b\",\"value\":\"2\"}");
		assertEquals("1", call(a, "get", "{\"key\":\"a\"}").object().getString("result"));
		call(a, "remove", "{\"key\":\"a\"}");
		assertTrue(call(a, "get", "{\"key\":\"a\"}").object().isNull("result"));
		// After the remove only key b is left, so this clear is what makes b read null next.
		call(a, "clear", "{}");
		assertTrue(call(a, "get", "{\"key\":\"b\"}").object().isNull("result"));
		assertTrue(call(a, "get", "{\"key\":\"missing\"}").object().isNull("result"));
	}
}
