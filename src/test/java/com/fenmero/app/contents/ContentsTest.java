/*
 * Tests the contents layer directly, without a page. ContentsConfig is read from a configuration
 * file, and a missing file gives defaults. Whitelist matching is checked by scope and for local
 * files. ContentsManager is checked for its records, the current contents, deletion and relative
 * URL resolution. Extraction by ContentsUpdateService must write no entry outside the contents
 * directory. ContentsManager is a singleton, and every test that creates contents first calls
 * getDefaultContents. Files are written to the cache directory, and the whitelist test reads its
 * own whitelist.xml a second time.
 */
package com.fenmero.app.contents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.ui.views.AppWebView;

import com.fenmero.app.ui.views.NavigationBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes UTF-8 text into the cache directory under the given name, replacing any earlier file
	 * of that name.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void configReadsPropertiesAndFallsBackToDefaults() throws Exception {
		// A missing file leaves every setting at its default: tab bar off, at the bottom, and
		// target blank inline.
		ContentsConfig defaults = new ContentsConfig(new File(context.getCacheDir(), "missing.xml"));
		assertFalse(defaults.nativeTabBar);
		assertEquals(ContentsConfig.Position.BOTTOM, defaults.nativeTabPosition);
		assertEquals(ContentsConfig.TargetBlankLauncher.INLINE, defaults.targetBlankLauncher);

		// Values padded with spaces, such as " 50 " and " 60 ", must read as numbers, while wide
		// for the slide menu width is not a number and leaves the width at 80.
		ContentsConfig config = new ContentsConfig(write("fenmero-config.xml", "<fenmero-configuration>"
				+ "<property name=\"NATIVE_TAB_BAR\">true</property>"
				+ "<property name=\"NATIVE_TAB_COUNT\">2</property>"
				+ "<property name=\"NATIVE_TAB_URL1\">a.html</property>"
				+ "<property name=\"NATIVE_TAB_URL2\">b.html</property>"
				+ "<property name=\"NATIVE_TAB_POSITION\">top</property>"
				+ "<property name=\"PULL_TO_REFRESH\">true</property>"
				+ "<property name=\"TARGET_BLANK\">webview</property>"
				+ "<property name=\"NATIVE_TAB_HEIGHT\"> 50 </property>"
				+ "<property name=\"NATIVE_SLIDE_MENU_WIDTH\">wide</property>"
				+ "<property name=\"GOOGLE_ANALYTICS_DISPATCH_PERIOD\"> 60 </property>"
				+ "</fenmero-configuration>"));
		assertTrue(config.nativeTabBar);
		assertEquals(2, config.nativeTabCount);
		// Only the first two URLs are compared, matching the tab count of 2.
		assertArrayEquals(new String[] {"a.html", "b.html"}, java.util.Arrays.copyOf(config.nativeTabUrls, 2));
		// The lower-case values top and webview map to the enum constants TOP and WEBVIEW.
		assertEquals(ContentsConfig.Position.TOP, config.nativeTabPosition);
		assertTrue(config.pullToRefresh);
		assertEquals(ContentsConfig.TargetBlankLauncher.WEBVIEW, config.targetBlankLauncher);
		assertEquals(50, config.nativeTabHeight);
		assertEquals(80, config.nativeSlideMenuWidth);
		assertEquals(60L, config.googleAnalyticsDispatchPeriod);
		assertNotNull(config.defaultNavigationBarPosition);
		// The navigation bar position is checked for a value on the defaults; the read
		// configuration is only checked for being set.
		assertEquals(NavigationBarView.ToolbarPosition.BOTTOM, defaults.defaultNavigationBarPosition);
	}

	@Test
	public void whitelistAllowsAndBlocksByScope() throws Exception {
		// With no whitelist file, any URL is allowed in the default scope.
		Whitelist all = new Whitelist("none");
		all.loadConfig(context, new File(context.getCacheDir(), "no-whitelist.xml"));
		assertTrue(all.isAllowedInScope("https://anywhere.example/", Whitelist.WhitelistScope.SCOPE_DEFAULT));

		Whitelist list = new Whitelist("none");
		list.loadConfig(context, write("whitelist.xml", "<fenmero-whitelist>"
				+ "<allowed>https://*.example.com/*</allowed>"
				+ "<rules scope=\"launch_browser\"><allowed>https://browser.example.org/*</allowed></rules>"
				+ "</fenmero-whitelist>"));
		assertTrue(list.isAllowedInScope("https://www.example.com/page", Whitelist.WhitelistScope.SCOPE_DEFAULT));
		assertFalse(list.isAllowedInScope("https://www.example.net/page", Whitelist.WhitelistScope.SCOPE_DEFAULT));
		// a listed host that stands later in another host's URL does not match
		assertFalse(list.isAllowedInScope("https://evil.example.net/HTTPS://WWW.EXAMPLE.COM/x", Whitelist.WhitelistScope.SCOPE_DEFAULT));
		// The launch_browser scope uses only its own rules, so a URL the default rules allow is
		// refused there.
		assertTrue(list.isAllowedInScope("https://browser.example.org/x", Whitelist.WhitelistScope.SCOPE_LAUNCH_BROWSER));
		assertFalse(list.isAllowedInScope("https://www.example.com/page", Whitelist.WhitelistScope.SCOPE_LAUNCH_BROWSER));
		// a scope without rules of its own follows the default rules
		assertTrue(list.isAllowedInScope("https://www.example.com/page", Whitelist.WhitelistScope.SCOPE_LAUNCH_URL));

		// a file below the web root is local; one that climbs out of it is not
		ContentsManager cm = ContentsManager.getInstance();
		cm.getDefaultContents(context);
		WebContents created = cm.createContents(context, 2L, "file:///nowhere/contents.zip");
		File dir = new File(cm.getContentsDir(context), created.getId());
		assertTrue(new File(dir, "web").mkdirs());
		// Recording the directory as the contents' local path lets a whitelist made with this id
		// find the web root below it.
		cm.setLocalPath(context, created.getId(), dir);
		Whitelist local = new Whitelist(created.getId());
		// This reads the whitelist.xml written above, whose rules name no file URL, so the file
		// checks that follow pass on locality alone.
		local.loadConfig(context, new File(context.getCacheDir(), "whitelist.xml"));
		String web = Uri.fromFile(new File(dir, "web")).toString();
		assertTrue(local.isAllowedInScope(web + "/page.html", Whitelist.WhitelistScope.SCOPE_DEFAULT));
		// The URL string begins with the web root, yet its path resolves two levels above it.
		assertFalse(local.isAllowedInScope(web + "/../../secret.txt", Whitelist.WhitelistScope.SCOPE_DEFAULT));
	}

	@Test
	public void managerRecordsContentsAndDeletesTheirExtractedDirectory() throws Exception {
		ContentsManager cm = ContentsManager.getInstance();
		// A path with no contents file gives null rather than an exception.
		assertNull(cm.loadContents(context, "contents/missing.json"));

		WebContents loaded = cm.getDefaultContents(context);
		assertNotNull(loaded);
		assertEquals(loaded.getId(), cm.getCurrentContents(context).getId());
		ContentsInfo info = cm.getContentsInfo(loaded.getId());
		// The default contents come from the bundled asset archive with version 1, and loading
		// them makes them current.
		assertEquals(1L, info.localVersion);
		assertEquals("app-asset:///contents/contents.zip", info.localContents);

		WebContents created = cm.createContents(context, 2L, "file:///nowhere/contents.zip");
		File dir = new File(cm.getContentsDir(context), created.getId());
		assertTrue(new File(dir, "web").mkdirs());
		cm.setLocalPath(context, created.getId(), dir);
		// Canonical forms are compared so that differences in how the two paths are written do not
		// fail the check.
		assertEquals(dir.getCanonicalFile(), cm.getExtractedDir(context, created.getId()).getCanonicalFile());
		cm.setCurrentContents(context, created.getId());
		assertEquals(created.getId(), cm.getCurrentContents(context).getId());

		// deleteContents reports success, removes the directory and drops the record, so the info
		// lookup gives null.
		assertTrue(cm.deleteContents(context, created.getId()));
		assertFalse(dir.exists());
		assertNull(cm.getContentsInfo(created.getId()));

		// a relative URL on a page loaded over the network keeps the page's host
		AppWebView view = new AppWebView(context, null);
		view.loadUrl("https://www.example.com/dir/page.html");
		// next.html resolves against the directory of the view's page, dir/page.html, to give
		// dir/next.html on the same host.
		assertEquals("https://www.example.com/dir/next.html", loaded.resolveUri(context, view, "next.html").toString());
	}

	@Test
	public void extractionWritesNoEntryOutsideTheContentsDirectory() throws Exception {
		File archive = new File(context.getCacheDir(), "climbing.zip");
		// The archive holds an empty web/index.html and an entry that climbs one level above the
		// extraction directory.
		try (ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
			zout.putNextEntry(new ZipEntry("web/index.html"));
			zout.putNextEntry(new ZipEntry("../escaped.txt"));
			zout.write(1);
		}
		ContentsManager cm = ContentsManager.getInstance();
		cm.getDefaultContents(context);
		WebContents created = cm.createContents(context, 2L, Uri.fromFile(archive).toString());
		// An array holds the flag so that the anonymous receiver can set it.
		boolean[] done = {false};
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Any state at or above EXTRACTED counts as done, so the flag is set whichever
				// final state the broadcast reports.
				done[0] |= intent.getIntExtra("CONTENTS_EXTRACT_STATE", 0) >= ContentsUpdateService.ContentsExtractState.EXTRACTED.value;
			}
		}, new IntentFilter(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT));
		Robolectric.buildService(ContentsUpdateService.class).create().get().extract(created.getId());
		// The loop waits up to 500 rounds of 10 ms, about five seconds, idling the main looper
		// each round so that queued broadcasts reach the receiver.
		for (int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done[0]);
		// From a directory one level inside the contents directory, as the per-id directories
		// above are, ../escaped.txt lands on this file.
		assertFalse(new File(cm.getContentsDir(context), "escaped.txt").exists());
	}
}
