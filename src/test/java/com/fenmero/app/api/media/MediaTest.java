/*
 * Drives the media API's player and recorder through page commands addressed by instanceId.
 * createMediaPlayer or createMediaRecorder is called on the main API, and then _jsConstructor and
 * the methods go to the player or recorder API under the instance's own id. The player part checks
 * duration, seeking, volume, the playback-finished callback and release. The recorder part checks
 * record, stop and their callbacks, and a file without media info is rejected with its player left
 * released.
 */
package com.fenmero.app.api.media;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MediaTest {
	private Activity a;

	private Page.Call call(String api, String instance, String method, String args) throws Exception {
		// Puts instanceId beside the command so that it reaches the right object, then waits for
		// that command's answer up to 2000 and fails if none came.
		String id = Page.call(Host.webView(a), Page.command(api, method, new JSONObject(args)).put("instanceId", instance)).get(0);
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 2000));
		return Page.answer(id);
	}

	@Test
	public void playerAndRecorder() throws Exception {
		a = Host.startWithPage();
		// Sets up media info for sound.mp3 with duration 1000, the value getDuration must return
		// below.
		Host.mediaInfo(a, "sound.mp3", 1000);
		assertEquals("nativeResolve", call("fenmero.media", "0", "createMediaPlayer", "{\"infile\":\"sound.mp3\"}").name);
		String p = "fenmero.media.mediaplayer";
		call(p, "p1", "_jsConstructor", "{\"infile\":\"sound.mp3\"}");
		assertEquals(1000, call(p, "p1", "getDuration", "{}").object().getJSONObject("result").getInt("duration"));
		assertEquals("nativeResolve", call(p, "p1", "play", "{}").name);
		assertEquals("nativeResolve", call(p, "p1", "pause", "{}").name);
		assertEquals("nativeResolve", call(p, "p1", "seekTo", "{\"position\":600}").name);
		assertEquals(600, call(p, "p1", "getCurrentPosition", "{}").object().getJSONObject("result").getInt("position"));
		assertEquals(5, call(p, "p1", "setVolume", "{\"volume\":5}").object().getJSONObject("result").getInt("volume"));
		assertEquals(5, call(p, "p1", "getVolume", "{}").object().getJSONObject("result").getInt("volume"));
		call(p, "p1", "play", "{}");
		// Playing again from 600 must run to the end and reach the page as onPlaybackFinished.
		assertTrue(Host.idleUntil(() -> Page.last("nativeCallback", "onPlaybackFinished") != null, 3000));
		assertEquals("nativeResolve", call(p, "p1", "stop", "{}").name);
		assertEquals("nativeResolve", call(p, "p1", "release", "{}").name);
		assertNotNull(Page.last("nativeCallback", "onMediaPlayerReleased"));

		// Permission requests are answered with a grant before the recorder is created.
		Host.permissionAnswer = true;
		assertEquals("nativeResolve", call("fenmero.media", "0", "createMediaRecorder", "{\"outfile\":\"rec.m4a\"}").name);
		String r = "fenmero.media.mediarecorder";
		call(r, "r1", "_jsConstructor", "{\"outfile\":\"rec.m4a\"}");
		assertEquals("nativeResolve", call(r, "r1", "record", "{}").name);
		assertEquals("nativeResolve", call(r, "r1", "stop", "{}").name);
		assertNotNull(Page.last("nativeCallback", "onRecordingFinished"));
		assertEquals("nativeResolve", call(r, "r1", "release", "{}").name);
		assertNotNull(Page.last("nativeCallback", "onMediaRecorderReleased"));

		// a file the device has no media for: its player is released
		java.util.List<ShadowMediaPlayer> created = new java.util.ArrayList<>();
		// The listener collects each shadow player created from here on, so the failed player's
		// final state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
		Page.Call c = call("fenmero.media", "0", "createMediaPlayer", "{\"infile\":\"missing.mp3\"}");
		assertEquals("nativeReject", c.name);
		assertEquals("UNKNOWN_ERROR", c.object().getString("error"));
		assertEquals(ShadowMediaPlayer.State.END, created.get(0).getState());
	}
}
