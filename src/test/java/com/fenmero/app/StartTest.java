/*
 * Robolectric test of a cold start. The splash fragment shows first, the packaged contents are
 * extracted under the no-backup files directory, the page loads the extracted web/index.html, and
 * the splash is removed. A second launch must keep the same contents id and reuse the extracted
 * file. The test checks this by stamping the index file's modification time and seeing it
 * unchanged.
 */
package com.fenmero.app;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.ui.fragments.SplashScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String SPLASH = "com.fenmero.fragment.splashScreen";

	/**
	 * True only once a URL is loaded and it ends with the index page path; a null URL, before any
	 * load, counts as not loaded.
	 */
	private static boolean indexLoaded(Activity activity) {
		String url = Host.loadedUrl(activity);
		return url != null && url.endsWith("/web/index.html");
	}

	@Test
	public void launchExtractsContentsAndLoadsIndexThenReusesThem() throws Exception {
		ActivityController<? extends Activity> first = Host.launch();
		FragmentManager fm = ((FragmentActivity) first.get()).getSupportFragmentManager();
		assertTrue(fm.findFragmentByTag(SPLASH) instanceof SplashScreenFragment);
		assertTrue(Host.idleUntil(() -> indexLoaded(first.get()), 30000));

		assertNull(fm.findFragmentByTag(SPLASH));
		ContentsManager cm = ContentsManager.getInstance();
		String id = BaseAppPreferences.getInstance().getCurrentContentsId(first.get());
		File extracted = cm.getExtractedDir(first.get(), id);
		assertNotNull(extracted);
		assertTrue(extracted.getPath().startsWith(first.get().getNoBackupFilesDir().getPath()));
		File index = new File(extracted, "web/index.html");
		assertTrue(Host.loadedUrl(first.get()).endsWith(index.getPath()));
		assertNotNull(cm.getCurrentContents(first.get()).getConfig());

		// a second start finds the contents extracted and does not extract them again
		index.setLastModified(1000L);
		first.pause().stop().destroy();
		ActivityController<? extends Activity> second = Host.launch();
		assertTrue(Host.idleUntil(() -> indexLoaded(second.get()), 30000));
		assertEquals(id, BaseAppPreferences.getInstance().getCurrentContentsId(second.get()));
		assertTrue(Host.loadedUrl(second.get()).endsWith(index.getPath()));
		// Extracting again would rewrite the file and move its modification time away from 1000,
		// so equality shows the files were left in place.
		assertEquals(1000L, index.lastModified());
	}
}
