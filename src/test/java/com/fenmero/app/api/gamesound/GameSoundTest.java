/*
 * Tests the game sound API, where BGM and SE tracks are loaded from sources in the contents and
 * then played, adjusted, stopped and released by track number. Each call waits up to 12000 ms for
 * its answer. The test also checks that an SE load still answers when released mid-load, and that
 * missing or non-sound sources reject with error code 1.
 */
package com.fenmero.app.api.gamesound;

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
public class GameSoundTest {
	private static final String API = "fenmero.gamesound";
	private Activity a;

	private String call(String method, String args) throws Exception {
		return Host.callApi(a, API, method, new JSONObject(args), 12000).name;
	}

	@Test
	public void bgmAndSeFromTheContents() throws Exception {
		a = Host.startWithPage();
		Host.mediaInfo(a, "sounds/bgm.wav", 5000);
		assertEquals("nativeResolve", call("loadBGM", "{\"list\":[{\"track\":0,\"src\":\"sounds/bgm.wav\"}]}"));
		assertEquals("nativeResolve", call("playBGM", "{\"track\":0,\"loop\":true}"));
		assertEquals("nativeResolve", call("setBGMVolume", "{\"track\":0,\"volume\":50}"));
		assertEquals("nativeResolve", call("pauseBGM", "{\"track\":0}"));
		assertEquals("nativeResolve", call("stopBGM", "{\"track\":0}"));
		// Track 4 was never loaded, so playing it rejects.
		assertEquals("nativeReject", call("playBGM", "{\"track\":4}"));
		assertEquals("nativeResolve", call("stopAllBGM", "{}"));
		assertEquals("nativeResolve", call("releaseAllBGM", "{}"));

		// The SE load must finish within 3000 ms of wall time, even though the call itself may
		// wait up to 12000 ms.
		long start = System.currentTimeMillis();
		assertEquals("nativeResolve", call("loadSE", "{\"list\":[{\"track\":0,\"src\":\"local://sounds/se.wav\"}]}"));
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertEquals("nativeResolve", call("playSE", "{\"track\":0}"));
		assertEquals("nativeResolve", call("setSEVolume", "{\"track\":0,\"volume\":30}"));
		assertEquals("nativeResolve", call("stopSE", "{\"track\":0}"));
		assertEquals("nativeResolve", call("stopAllSE", "{}"));
		assertEquals("nativeResolve", call("releaseAllSE", "{}"));

		// released while its load still runs: the load still answers
		String id = Page.call(Host.webView(a), Page.command(API, "loadSE", new JSONObject("{\"list\":[{\"track\":0,\"src\":\"local://sounds/se.wav\"}]}"))).get(0);
		assertEquals("nativeResolve", call("releaseAllSE", "{}"));
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 12000));

		// a source that is not in the contents
		Page.Call c = Host.callApi(a, API, "loadBGM", new JSONObject("{\"list\":[{\"track\":1,\"src\":\"sounds/none.wav\"}]}"), 3000);
		assertEquals("nativeReject", c.name);
		assertEquals(1, c.object().getJSONObject("error").getInt("code"));
		// an SE file that is not a sound: the decoder reports the load failed
		c = Host.callApi(a, API, "loadSE", new JSONObject("{\"list\":[{\"track\":1,\"src\":\"index.html\"}]}"), 3000);
		// index.html exists in the contents but is not audio, so here the same code 1 comes from
		// the failed decode rather than a missing file.
		assertEquals("nativeReject", c.name);
		assertEquals(1, c.object().getJSONObject("error").getInt("code"));
	}
}
