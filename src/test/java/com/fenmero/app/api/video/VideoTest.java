/*
 * Plays a video through the video API and checks that the player sits in the layer at the page's
 * coordinates scaled to the screen. A second play is rejected while one is showing. The first play
 * answers only when playback completes, fails or is stopped, and each ending removes the player.
 * Calls are sent without waiting, so each call's id is kept and its answer read later.
 */
package com.fenmero.app.api.video;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.fenmero.app.AppResources;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class VideoTest {
	private static String call(Activity a, String method) throws Exception {
		// clientWidth 160 is the page width that positions are measured in; on a 480-pixel-wide
		// screen the scale is 3, so top 10 becomes a 30-pixel margin.
		String args = "{\"src\":\"movie.mp4\",\"clientWidth\":160,\"top\":10,\"left\":5,\"width\":100,\"height\":50}";
		// The first item returned is the call's id, which Page.answer later uses to find the
		// answer that arrives after the video ends.
		String id = Page.call(Host.webView(a), Page.command("fenmero.video", method, new JSONObject(args))).get(0);
		Host.idleFor(100);
		return id;
	}

	private static String error(String id) throws Exception {
		return Page.answer(id).object().getJSONObject("error").getString("code");
	}

	@Test
	public void playShowsTheVideoUntilCompletionErrorOrStop() throws Exception {
		Activity a = Host.startWithPage();
		RelativeLayout layer = a.findViewById(AppResources.id.fenmeroLayerLayout);
		int scale = a.getResources().getDisplayMetrics().widthPixels / 160;

		String play = call(a, "play");
		VideoView video = a.findViewById(AppResources.id.fenmero_video_api_view);
		assertEquals(View.VISIBLE, layer.getVisibility());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((View) video.getParent()).getLayoutParams();
		assertEquals(10 * scale, lp.topMargin);
		assertEquals(5 * scale, lp.leftMargin);
		assertEquals(100 * scale, lp.width);
		ShadowVideoView shadow = shadowOf(video);
		assertTrue(shadow.getVideoURIString().endsWith("/web/movie.mp4"));
		assertEquals("nativeReject", Page.answer(call(a, "play")).name);
		// Firing the completion listener by hand stands for the end of playback.
		shadow.getOnCompletionListener().onCompletion(null);
		Host.idleFor(100);
		assertEquals("nativeResolve", Page.answer(play).name);
		// Once playback has ended, the video view is gone and the layer is hidden again.
		assertNull(a.findViewById(AppResources.id.fenmero_video_api_view));
		assertEquals(View.GONE, layer.getVisibility());

		play = call(a, "play");
		// An error reported by the player rejects the pending play with NOT_FOUND_ERR.
		shadowOf((VideoView) a.findViewById(AppResources.id.fenmero_video_api_view)).getOnErrorListener().onError(null, 1, 0);
		Host.idleFor(100);
		assertEquals("NOT_FOUND_ERR", error(play));

		play = call(a, "play");
		// stop rejects the pending play with CANCELED and removes the player as completion does.
		call(a, "stop");
		assertEquals("CANCELED", error(play));
		assertNull(a.findViewById(AppResources.id.fenmero_video_api_view));
	}
}
