/*
 * Checks the splash screen the app opens over its page. show starts it the way the app does, with
 * a timeout and two image URIs, and builds the activity from the recorded intent. The test then
 * checks which image the ImageView holds for the orientation, and that the splash finishes after
 * the timeout or on a hide intent sent to the same singleTop instance.
 */
package com.fenmero.app.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.fenmero.app.AppResources;
import com.fenmero.app.R;

import host.Host;
import host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class SplashScreenActivityTest {
	/**
	 * Set by the test before show, which puts both in every show intent.
	 */
	private static Uri portrait;
	private static Uri landscape;

	// the app starts the splash screen as fenmero.splashscreen does; the host starts the activity
	private static ActivityController<SplashScreenActivity> show(Activity app, long timeout) {
		app.startActivity(new Intent(app, SplashScreenActivity.class).setAction(SplashScreenActivity.INTENT_ACTION_SHOW)
				.putExtra("TIMEOUT", timeout).putExtra("PORTRAIT_IMAGE_URI", portrait).putExtra("LANDSCAPE_IMAGE_URI", landscape));
		// Robolectric only records startActivity, so the activity is built from that intent.
		return Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	private static Uri image(Activity app, int drawable) {
		// A resource URI from the drawable's numeric id, so the expected image can be compared as
		// a Uri.
		return Uri.parse("android.resource://" + app.getPackageName() + "/" + drawable);
	}

	private static Object image(Activity splash) {
		// Reads the Uri the ImageView was given from its private mUri field by reflection.
		return ReflectionHelpers.getField((ImageView) splash.findViewById(AppResources.id.fenmero_splash_screen_image), "mUri");
	}

	@Test
	public void splashScreen() throws Exception {
		Activity app = Host.startWithPage();
		portrait = image(app, R.drawable.fenmero_navibar_btn_back);
		landscape = image(app, R.drawable.fenmero_navibar_bg);
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, SplashScreenActivity.class), 0);
		// singleTop lets the hide intent reach the running splash instead of starting a new one.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

		// the portrait image, until the timeout closes it
		ActivityController<SplashScreenActivity> splash = show(app, 3000);
		assertEquals(portrait, image(splash.get()));
		// 2000 of the 3000 ms pass with the splash still open; the next 1000 close it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(splash.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(splash.get().isFinishing());

		// the landscape image, until ACTION_HIDE reaches the singleTop activity
		RuntimeEnvironment.setQualifiers("+land");
		// With -1, this test closes the splash through ACTION_HIDE alone.
		splash = show(app, -1);
		assertEquals(landscape, image(splash.get()));
		app.startActivity(new Intent(app, SplashScreenActivity.class).setAction(SplashScreenActivity.INTENT_ACTION_HIDE));
		// newIntent delivers HIDE to the existing instance, as singleTop would.
		splash.newIntent(shadowOf(app).getNextStartedActivity());
		assertTrue(splash.get().isFinishing());
	}
}
