/*
 * Writes a small PNG into the page's web directory, asks the splashscreen API to show it, and
 * checks both the intent it starts and a SplashScreenActivity built from that intent. With a
 * timeout of 2000 the screen is still open after 1900 ms of main-looper time and finishing after
 * 2100. Without a timeout it stays open past 2500 ms until hide starts a second intent, which the
 * open activity receives through newIntent. Native graphics mode lets the bitmap be encoded to a
 * real file and decoded back into a drawable.
 */
package com.fenmero.app.api.splashscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.fenmero.app.AppResources;
import com.fenmero.app.ui.activities.SplashScreenActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import host.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Page.class)
public class SplashScreenTest {
	@Test
	public void showsImagesUntilTimeoutOrHide() throws Exception {
		Activity a = Host.startWithPage();
		// The show arguments name the image only as splash.png, so it must sit in this directory;
		// the intent's portrait URI has to carry this file's full path.
		File image = new File(Host.webView(a).getWebContents().getWebDir(a), "splash.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		JSONObject args = new JSONObject("{\"portrait\":\"splash.png\",\"landscape\":\"splash.png\",\"timeout\":2000}");
		assertEquals("nativeResolve", Host.callApi(a, "fenmero.splashscreen", "show", args, 5000).name);
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(SplashScreenActivity.INTENT_ACTION_SHOW, show.getAction());
		assertEquals(2000, show.getLongExtra(SplashScreenActivity.INTENT_LONG_EXTRA_TIMEOUT, 0));
		assertEquals(image.getPath(), ((Uri) show.getParcelableExtra(SplashScreenActivity.INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI)).getPath());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, show).setup().get();
		assertNotNull(((ImageView) splash.findViewById(AppResources.id.fenmero_splash_screen_image)).getDrawable());
		// 1900 ms plus the 200 below makes 2100, straddling the 2000 ms timeout, so the activity
		// must finish between the two checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());

		// The same arguments without a timeout leave the screen waiting for hide.
		args.remove("timeout");
		Host.callApi(a, "fenmero.splashscreen", "show", args, 5000);
		ActivityController<SplashScreenActivity> again = Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertFalse(again.get().isFinishing());
		assertEquals("nativeResolve", Host.callApi(a, "fenmero.splashscreen", "hide", new JSONObject(), 5000).name);
		Intent hide = shadowOf(a).getNextStartedActivity();
		assertEquals(SplashScreenActivity.INTENT_ACTION_HIDE, hide.getAction());
		// The hide intent is handed to the already open activity, which must finish on receiving
		// it.
		again.newIntent(hide);
		assertTrue(again.get().isFinishing());
	}
}
