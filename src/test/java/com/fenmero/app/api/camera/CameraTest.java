/*
 * Tests the camera API through the page bridge by feeding a generated 64x48 JPEG back as the
 * activity result. The picture test covers permission, a resized PNG file result, a gallery pick
 * returned as data, saving to the album, cleanup deleting the taken file, a content URI with no
 * file path, and cancellation. The torch test registers a shadow camera with and then without a
 * flash unit and checks the torch mode and the rejection code.
 */
package com.fenmero.app.api.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class CameraTest {
	private static final String API = "fenmero.camera";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starts getPicture, pauses so the activity for the result has been launched, delivers the
	 * file (null cancels), then waits up to three seconds for the page's answer.
	 */
	private Page.Call picture(Activity a, String options, File result) throws Exception {
		String id = Page.call(Host.webView(a), Page.command(API, "getPicture", new JSONObject(options))).get(0);
		Host.idleFor(200);
		Host.activityResult(a, result);
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 3000));
		return Page.answer(id);
	}

	@Test
	public void pictureSaveCleanupAndPermission() throws Exception {
		File photo = tmp.newFile("photo.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Activity a = Host.startWithPage();
		Host.permissionAnswer = true;
		assertEquals("nativeResolve", Host.callApi(a, API, "requestPermission", new JSONObject(), 2000).name);

		// With encodingType 1 and destinationType 1 the result is a file URI whose name ends in
		// .png, as the assertions below check.
		Page.Call c = picture(a, "{\"quality\":80,\"targetWidth\":32,\"targetHeight\":24,\"encodingType\":1,\"destinationType\":1}", photo);
		assertEquals("nativeResolve", c.name);
		File taken = new File(Uri.parse(c.object().getString("result")).getPath());
		assertTrue(taken.getName().endsWith(".png") && taken.length() > 0);

		// With sourceType 0 and destinationType 0 the result is a non-empty string instead of a
		// file URI.
		c = picture(a, "{\"sourceType\":0,\"destinationType\":0}", photo);
		assertEquals("nativeResolve", c.name);
		assertTrue(c.object().getString("result").length() > 0);

		assertEquals("nativeResolve", Host.callApi(a, API, "saveToPhotoAlbum",
				new JSONObject().put("data", "file://" + photo.getAbsolutePath()), 2000).name);
		// cleanup must delete the file produced by the first picture call.
		assertEquals("nativeResolve", Host.callApi(a, API, "cleanup", new JSONObject(), 2000).name);
		assertTrue(!taken.exists());

		// a picked image whose provider names no file
		File shared = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shared.jpg");
		Files.copy(photo.toPath(), shared.toPath());
		// The result is delivered by hand here, with a FileProvider URI for a file in the app's
		// external pictures directory, instead of through the picture helper.
		String id = Page.call(Host.webView(a), Page.command(API, "getPicture", new JSONObject("{\"sourceType\":0,\"destinationType\":0}"))).get(0);
		Host.idleFor(200);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(a, a.getPackageName() + ".provider", shared)));
		assertTrue(Host.idleUntil(() -> Page.answer(id) != null, 3000));
		assertEquals("nativeResolve", Page.answer(id).name);

		// cancelled in the camera app
		c = picture(a, "{}", null);
		assertEquals("nativeReject", c.name);
	}

	@Test
	public void lightTurnsTheTorchOnAndOff() throws Exception {
		Activity a = Host.startWithPage();
		CameraManager cm = (CameraManager) a.getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cm).addCamera("0", flash);
		assertEquals("nativeResolve", Host.callApi(a, API, "light", new JSONObject("{\"enable\":true}"), 2000).name);
		assertTrue(shadowOf(cm).getTorchMode("0"));
		assertEquals("nativeResolve", Host.callApi(a, API, "light", new JSONObject("{\"enable\":false}"), 2000).name);
		assertTrue(!shadowOf(cm).getTorchMode("0"));

		// a camera without a flash
		CameraCharacteristics none = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(none).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
		// The camera is removed and added again under the same id "0" so the API sees the
		// flashless characteristics.
		shadowOf(cm).removeCamera("0");
		shadowOf(cm).addCamera("0", none);
		Page.Call c = Host.callApi(a, API, "light", new JSONObject("{\"enable\":true}"), 2000);
		assertEquals("nativeReject", c.name);
		// A camera without a flash makes the light call reject with error code 2.
		assertEquals(2, c.object().getJSONObject("error").getInt("code"));
	}
}
