/*
 * Drives the app's contents update end to end under Robolectric. Each test launches the app on its
 * installed version 1 contents. offer builds a changed copy of the bundled archive and serves it
 * at a chosen version with force and silent flags. The test then restarts the host and watches the
 * update dialog, the loaded URL and the states broadcast on the contents update action. The states
 * list is filled by the receiver that start registers, so start must run before any wait on
 * states, and the After step closes the host and stops whichever server offer left running.
 */
package com.fenmero.app.contents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import aws.UpdateServer;

import com.fenmero.app.FenmeroBuildConfig;
import com.fenmero.app.contents.ContentsUpdateService.ContentsUpdateState;
import com.fenmero.app.ui.fragments.ContentsLoaderFragment;

import host.Host;
import host.Page;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ContentsUpdateTest {
	/**
	 * Every update state received since start, in order; JUnit makes a new instance per test, so
	 * each test begins with an empty list.
	 */
	private final List<ContentsUpdateState> states = new ArrayList<>();
	/**
	 * The server offer started last, or null; offer stops the previous one before replacing it,
	 * and stopServer stops it after each test.
	 */
	private UpdateServer server;

	@After
	public void stopServer() {
		// Closed only if the top activity still lives, since
		// nothingNewerOrNoServerOrCancelKeepsTheContents has already closed the host by its end.
		if (!Host.top().isDestroyed()) {
			Host.close();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void newerContentsAreDownloadedExtractedAndShownAfterOk() throws Exception {
		Activity a = start(); // no server yet: version 1 stays
		// Version 2 is newer than the installed 1 and neither forced nor silent, so the restart
		// must ask through a dialog with its cancel button shown.
		offer(2, false, false);
		Host.restart();
		AlertDialog dialog = waitForDialog(a);
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Taken before OK so that waitForNewContents can tell when a different index page has
		// loaded.
		String v1 = Host.loadedUrl(a);
		Host.pressDialogButton("positive");
		waitForNewContents(a, v1);
		assertTrue(states.contains(ContentsUpdateState.DOWNLOAD_FINISHED));
		assertShows(a, 2);
		// The previous version's extracted files are removed once the new contents are shown.
		assertFalse(new File(Uri.parse(v1).getPath()).exists());
		assertEquals(2, ContentsManager.getInstance().getCurrentContentsInfo(a).localVersion);

		// the loader's bar counts the download's bytes, then the extraction's entries
		ContentsLoaderFragment loader = new ContentsLoaderFragment();
		ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
		ReflectionHelpers.setField(loader, "progressBar", bar);
		// The download step reports 500 of 1000 bytes; the extraction step that follows sets the
		// bar again, so the asserts see only its values.
		ReflectionHelpers.callStaticMethod(ContentsLoaderFragment.class, "handleUpdateIntent", ClassParameter.from(ContentsLoaderFragment.class, loader),
				ClassParameter.from(Intent.class, new Intent().putExtra("CONTENTS_UPDATE_STATE", ContentsUpdateState.DOWNLOADING.value)
						.putExtra("DOWNLOAD_CURRENT_LENGTH", 500).putExtra("DOWNLOAD_CONTENT_LENGTH", 1000)));
		ReflectionHelpers.callStaticMethod(ContentsLoaderFragment.class, "handleExtractIntent", ClassParameter.from(ContentsLoaderFragment.class, loader),
				ClassParameter.from(Intent.class, new Intent().putExtra("CONTENTS_EXTRACT_STATE", ContentsUpdateService.ContentsExtractState.EXTRACTING.value)
						.putExtra("TOTAL_ENTRY_COUNT", 4).putExtra("CURRENT_ENTRY", 1).putExtra("FILE_LENGTH", 10L).putExtra("EXTRACTED_LENGTH", 5L)));
		// With 4 entries the bar's maximum is 400, and entry 1 with 5 of its 10 bytes extracted
		// reads 100.
		assertEquals(400, bar.getMax());
		assertEquals(100, bar.getProgress());
	}

	@Test
	public void nothingNewerOrNoServerOrCancelKeepsTheContents() throws Exception {
		// Offering the same version 1 as installed makes the first check end in NO_CONTENTS_UPDATE
		// without a dialog.
		offer(1, false, false);
		Activity a = start();
		String v1 = Host.loadedUrl(a);
		server.stop();
		server = null;
		// Cleared so that the exact list below holds only the states of the next restart, when no
		// server answers.
		states.clear();
		Host.restart();
		assertTrue(Host.idleUntil(() -> states.contains(ContentsUpdateState.NO_CONTENTS_UPDATE), 10000));
		// An unreachable server gives the same two states as an equal version: a check, then no
		// update, and no download.
		assertEquals(Arrays.asList(ContentsUpdateState.CHECK_LATEST_CONTENTS_VERSION, ContentsUpdateState.NO_CONTENTS_UPDATE), states);
		assertShows(a, 1);
		offer(2, false, false);
		Host.restart();
		waitForDialog(a);
		Host.pressDialogButton("negative");
		// Gives a declined update time to send any download state before asserting that none came.
		Host.idleFor(1000);
		assertEquals(v1, Host.loadedUrl(a));
		assertFalse(states.contains(ContentsUpdateState.DOWNLOADING));
		assertShows(a, 1);

		// closing the app while it asks leaves no update receiver of it behind
		offer(3, false, false);
		Host.restart();
		waitForDialog(a);
		// Counted while the dialog is up; the receiver start registered stays, so closing must
		// drop exactly one receiver.
		int receivers = updateReceivers();
		Host.close();
		assertEquals(receivers - 1, updateReceivers());
	}

	private static int updateReceivers() {
		// Reads LocalBroadcastManager's private action map by reflection; an action with no
		// receivers has no list, which counts as 0.
		Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(Host.application()), "mActions");
		List<?> receivers = actions.get(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE);
		return receivers == null ? 0 : receivers.size();
	}

	@Test
	public void forcedUpdateHasNoCancelAndSilentUpdateNoDialog() throws Exception {
		Activity a = start();
		offer(2, true, false);
		Host.restart();
		// A forced update hides the negative button, so the user can only accept.
		assertEquals(View.GONE, waitForDialog(a).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		Host.pressDialogButton("positive");
		waitForNewContents(a, Host.loadedUrl(a));
		assertShows(a, 2);
		// Silent: the new contents replace the old with no dialog, so the wait passes and no
		// update fragment is left behind.
		offer(3, false, true);
		Host.restart();
		waitForNewContents(a, Host.loadedUrl(a));
		assertNull(((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("contents_update"));
		assertShows(a, 3);
	}

	// launches the app with the installed contents (version 1) and records the update states it is sent
	private Activity start() throws Exception {
		// Registered before the launch so the states of the very first check are caught; it is
		// never unregistered and stays for the whole test.
		LocalBroadcastManager.getInstance(Host.application()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(ContentsUpdateState.fromValue(intent.getIntExtra("CONTENTS_UPDATE_STATE", 0)));
			}
		}, new IntentFilter(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE));
		Activity a = Host.startWithPage();
		// The launch's check must end in NO_CONTENTS_UPDATE within 10 seconds, which holds with no
		// server or one offering version 1.
		assertTrue(Host.idleUntil(() -> states.contains(ContentsUpdateState.NO_CONTENTS_UPDATE), 10000));
		assertShows(a, 1);
		return a;
	}

	// the stand-in offers the sample contents with an index.html that names the version
	private void offer(long version, boolean force, boolean silent) throws Exception {
		File archive = File.createTempFile("contents-v" + version, ".zip");
		try (InputStream in = Host.application().getAssets().open("contents/contents.zip");
				ZipInputStream zin = new ZipInputStream(in);
				ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
			// Copies each entry of the bundled archive and rewrites only web/index.html so its
			// heading carries the version: version 2 gives <h1>Fenmero 2</h1>, which assertShows
			// looks for.
			for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
				byte[] data = zin.readAllBytes();
				if (e.getName().equals("web/index.html")) {
					data = new String(data, StandardCharsets.UTF_8).replace("<h1>Fenmero</h1>", "<h1>Fenmero " + version + "</h1>")
							.getBytes(StandardCharsets.UTF_8);
				}
				zout.putNextEntry(new ZipEntry(e.getName()));
				zout.write(data);
			}
		}
		archive.deleteOnExit();
		// Only one server runs at a time: the previous one is stopped before the new archive is
		// served.
		if (server != null) {
			server.stop();
		}
		server = new UpdateServer(FenmeroBuildConfig.CONTENTS_UPDATE_IDENTITY_ID, version, archive, force, silent).start();
	}

	private static AlertDialog waitForDialog(Activity a) {
		// A one-element array so the lambda can hand out the fragment it found.
		DialogFragment[] f = new DialogFragment[1];
		// The fragment can exist before its dialog does, so both must be present before the cast.
		assertTrue(Host.idleUntil(() -> (f[0] = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager()
				.findFragmentByTag("contents_update")) != null && f[0].getDialog() != null, 10000));
		return (AlertDialog) f[0].getDialog();
	}

	private void waitForNewContents(Activity a, String previousUrl) {
		// The recorded states are the failure message; a null URL during a reload does not count
		// as new contents.
		assertTrue(states.toString(), Host.idleUntil(() -> Host.loadedUrl(a) != null && !Host.loadedUrl(a).equals(previousUrl), 20000));
	}

	private static void assertShows(Activity a, long version) throws Exception {
		String url = Host.loadedUrl(a);
		assertTrue(url, url.endsWith("/web/index.html"));
		String html = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
		// Version 1 is the archive unchanged, so its heading has no number.
		assertTrue(html, html.contains(version == 1 ? "<h1>Fenmero</h1>" : "<h1>Fenmero " + version + "</h1>"));
	}
}
