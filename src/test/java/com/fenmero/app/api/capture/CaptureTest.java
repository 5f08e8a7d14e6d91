/*
 * Tests the media capture API: plain audio, image and video capture, and capture with an overlay
 * image in url, base64 and library modes. Each call goes through the page bridge, a file is fed
 * back as the result, and the page's answer is read. The overlay test then drives CaptureOverlay
 * directly. It checks that a pause before the preview releases the camera, that the preview still
 * starts when no picture size matches its aspect ratio, and that an unwritable picture directory
 * makes the capture reject.
 */
package com.fenmero.app.api.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.SurfaceView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class CaptureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sends the capture command, waits for the capture activity to start, delivers the file (null
	 * cancels), then waits up to three seconds for the answer.
	 */
	private Page.Call capture(Activity a, String method, File result) throws Exception {
		String id = Page.call(Host.webView(a), Page.command("fenmero.capture", method, new JSONObject())).get(0);
		Host.idleFor(200);
		Host.activityResult(a, result);
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 3000));
		return Page.answer(id);
	}

	@Test
	public void captureAudioImageVideoAndCancel() throws Exception {
		File file = tmp.newFile("clip.bin");
		Files.write(file.toPath(), new byte[1234]);
		Activity a = Host.startWithPage();
		Host.permissionAnswer = true;
		// Each case pairs a method with its expected MIME type; audio expects none, so a null type
		// is compared as an empty string.
		String[][] cases = {{"captureAudio", ""}, {"captureImage", "image/jpeg"}, {"captureVideo", "video/mp4"}};
		for (String[] m : cases) {
			Page.Call c = capture(a, m[0], file);
			assertEquals(m[0], "nativeResolve", c.name);
			JSONObject f = c.object().getJSONArray("result").getJSONObject(0);
			// The 1234 bytes written above must be reported as the size of each captured file.
			assertEquals(1234, f.getLong("size"));
			assertTrue(f.getString("fullPath").startsWith("file://") && f.getString("fullPath").endsWith(f.getString("name")));
			assertEquals(m[1], f.isNull("type") ? "" : f.getString("type"));
			assertTrue(f.has("lastModifiedDate"));
		}
		// A null result must reject with NO_MEDIA_FILES.
		Page.Call c = capture(a, "captureImage", null);
		assertEquals("nativeReject", c.name);
		assertEquals("NO_MEDIA_FILES", c.object().getJSONObject("error").getString("message"));
	}

	@Test
	public void captureWithOverlayModes() throws Exception {
		File photo = tmp.newFile("photo.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		File frame = tmp.newFile("frame.png");
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", frame);
		Activity a = Host.startWithPage();
		Host.permissionAnswer = true;
		// Each case gives mode, fill and keepAspectRatio as strings; the fourth case is left with
		// BACK, so it expects a rejection.
		String[][] cases = {{"url", "true", "true"}, {"base64", "true", "false"}, {"library", "false", "true"}, {"url", "false", "false"}};
		for (String[] m : cases) {
			JSONObject args = new JSONObject().put("overlayImage", "file://" + frame.getAbsolutePath())
					.put("mode", m[0]).put("fill", m[1]).put("keepAspectRatio", m[2]);
			String id = Page.call(Host.webView(a), Page.command("fenmero.capture", "captureWithOverlay", args)).get(0);
			Host.idleFor(200);
			// the last one: the user leaves the overlay with BACK
			Host.overlayCapture(a, m == cases[3] ? null : photo);
			assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 3000));
			Page.Call c = Page.answer(id);
			assertEquals(m == cases[3] ? "nativeReject" : "nativeResolve", c.name);
			// Cases are matched by identity, which works because m is the very array taken from
			// cases.
			if (m == cases[0]) {
				JSONObject f = c.object().getJSONObject("result");
				assertEquals("image/jpeg", f.getString("type"));
				assertEquals(new File(f.getString("fullPath").substring(7)).length(), f.getLong("size"));
			} else if (m == cases[1]) {
				// the picture, turned upright
				BufferedImage taken = ImageIO.read(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(c.object().getString("result"))));
				// The 64x48 source comes back as 48x64, so the base64 image has been turned a
				// quarter turn.
				assertEquals(48, taken.getWidth());
				assertEquals(64, taken.getHeight());
			}
		}

		// paused before its preview started: the camera is released, and opened again on resume
		ActivityController<CaptureOverlay> o = Robolectric.buildActivity(CaptureOverlay.class, new Intent().putExtra("OverlayImage", frame.getAbsolutePath())
				.putExtra("FillOverlay", "true").putExtra("KeepAspectRatio", "true").putExtra("CaptureMode", "url")).setup();
		// Held in a local because after resume the activity's field refers to the newly opened
		// camera.
		android.hardware.Camera camera = o.get().camera;
		o.pause().resume();
		assertTrue(shadowOf(camera).isReleased());
		// no picture size has the preview's aspect ratio: the preview starts with the nearest one
		o.get().camera.getParameters().set("picture-size-values", "1000x700");
		SurfaceView surface = o.get().surfaceView;
		// Firing surfaceChanged with the view's own size is what starts the preview here.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		assertTrue(o.get().previewing);

		// the picture file cannot be written: the capture fails
		File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// Replacing the DCIM/Camera directory with a plain file of the same name makes writing the
		// picture there fail.
		assertTrue(dcim.renameTo(new File(dcim.getPath() + ".old")) && dcim.createNewFile());
		String id = Page.call(Host.webView(a), Page.command("fenmero.capture", "captureWithOverlay", new JSONObject().put("overlayImage", "file://" + frame.getAbsolutePath())
				.put("mode", "url").put("fill", "true").put("keepAspectRatio", "true"))).get(0);
		Host.idleFor(200);
		Host.overlayCapture(a, photo);
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 3000));
		assertEquals("nativeReject", Page.answer(id).name);
	}
}
