/*
 * Starts a local web server and drives the utilities API's download and unzip against it. It
 * checks the downloaded size, the final progress event and the extracted text. It checks the error
 * codes for an unreachable path and a missing archive. It also checks that an archive entry
 * leading out of the target is refused and not written.
 */
package com.fenmero.app.api.utilities;

import android.app.Activity;

import com.fenmero.app.api.DataCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Host;
import host.Page;
import webserver.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class UtilitiesTest {
	@Test
	public void downloadAndUnzip() throws Exception {
		String base = WebServer.start(0);
		Activity a = Host.startWithPage();
		File root = a.getFilesDir();
		Page.Call c = Host.callApi(a, "fenmero.utilities", "download", new JSONObject().put("url", base + "/file?size=20000")
				.put("destination", "file://" + root + "/dl.bin"), 10000);
		// The destination is given as a file URL, but fullPath comes back as the plain path; the
		// answer text is the failure message.
		assertEquals(c.toString(), root + "/dl.bin", c.object().getJSONObject("result").getString("fullPath"));
		assertEquals(20000, new File(root, "dl.bin").length());
		// The downloadProgress event recorded for this download reads 100 once all 20000 bytes are
		// written.
		assertEquals(100, ((Number) DataCalls.event("downloadProgress")).intValue());

		Host.callApi(a, "fenmero.utilities", "download", new JSONObject().put("url", base + "/zip").put("destination", "file://" + root + "/a.zip"), 10000);
		c = Host.callApi(a, "fenmero.utilities", "unzip", new JSONObject().put("source", "file://" + root + "/a.zip").put("target", "file://" + root + "/out"), 10000);
		// The unzip result's name is the last segment of the target, out.
		assertEquals(c.toString(), "out", c.object().getJSONObject("result").getString("name"));
		assertEquals("hello zip", new String(Files.readAllBytes(new File(root, "out/hello.txt").toPath())));

		c = Host.callApi(a, "fenmero.utilities", "download", new JSONObject().put("url", base + "/none").put("destination", "file://" + root + "/x"), 10000);
		assertEquals("CONNECT_FAILED", c.object().getString("error"));
		c = Host.callApi(a, "fenmero.utilities", "unzip", new JSONObject().put("source", "file://" + root + "/none.zip").put("target", "file://" + root + "/out"), 10000);
		assertEquals("UNZIP_ERROR", c.object().getString("error"));

		// an entry that climbs to a sibling whose name starts with the target's
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "up.zip")))) {
			// Resolved against root/out, this entry lands at root/out2/x.txt, whose path string
			// begins with root/out although it lies outside that directory.
			zip.putNextEntry(new ZipEntry("../out2/x.txt"));
			zip.write('x');
		}
		c = Host.callApi(a, "fenmero.utilities", "unzip", new JSONObject().put("source", "file://" + root + "/up.zip").put("target", "file://" + root + "/out"), 10000);
		assertEquals("UNZIP_ERROR", c.object().getString("error"));
		// Besides the error, nothing may have been written into out2.
		assertFalse(new File(root, "out2/x.txt").exists());
	}
}
