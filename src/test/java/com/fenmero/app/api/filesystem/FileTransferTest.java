/*
 * Tests the file transfer API against a local WebServer, whose start(0) returns the base URL used
 * below. Downloads and uploads run on instance t1 and answer either with a result or with an error
 * object whose code names the failure. The tests pin 1 for a missing source file, 2 for a
 * malformed URL, 3 for an HTTP error or a URL the whitelist forbids, and 4 for an aborted
 * transfer.
 */
package com.fenmero.app.api.filesystem;

import android.app.Activity;

import com.fenmero.app.api.DataCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import host.Page;
import webserver.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class FileTransferTest {
	Activity a;

	Page.Call call(String method, JSONObject args) throws Exception {
		return DataCalls.call(a, "fenmero.filesystem.filetransfer", "t1", method, args);
	}

	// the transfer's error, after checking that it was rejected
	JSONObject error(Page.Call c) throws Exception {
		assertEquals(c.toString(), "nativeReject", c.name);
		return c.object().getJSONObject("error");
	}

	@Test
	public void downloadUploadAbort() throws Exception {
		String base = WebServer.start(0);
		a = Host.startWithPage();
		File root = a.getFilesDir();
		File target = new File(root, "dl.bin");
		Page.Call c = call("download", new JSONObject().put("url", base + "/file?size=10000").put("fileName", "file://" + target));
		assertEquals(c.toString(), "file://" + target, c.object().getJSONObject("result").getString("fullPath"));
		byte[] bytes = Files.readAllBytes(target.toPath());
		assertEquals(10000, bytes.length);
		// The last byte must equal 9999 % 251, which checks that the final byte arrived in its
		// place with the value the test expects from the server.
		assertEquals((byte) (9999 % 251), bytes[9999]);
		// The onProgress event checked here reports total and loaded both at 10000.
		JSONObject progress = (JSONObject) DataCalls.event("onProgress");
		assertEquals(10000, progress.getLong("total"));
		assertEquals(10000, progress.getLong("loaded"));

		File source = new File(root, "up.txt");
		Files.write(source.toPath(), "upload me".getBytes());
		JSONObject up = call("upload", new JSONObject().put("url", base + "/echo").put("fileName", source.getPath())
				.put("fileKey", "doc").put("mimeType", "text/plain").put("headers", new JSONObject().put("X-Test", "t"))).object().getJSONObject("result");
		// bytesSent is 9, the length of "upload me". The test reads the echo as fields split by
		// "|": the method, the multipart content type and the X-Test value t, then a part named by
		// fileKey that carries the file name, mimeType and content.
		assertEquals(200, up.getInt("responseCode"));
		assertEquals(9, up.getInt("bytesSent"));
		String echo = up.getString("response");
		assertTrue(echo, echo.startsWith("POST|multipart/form-data;boundary=") && echo.contains("|t|"));
		assertTrue(echo, echo.contains("name=\"doc\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nupload me\r\n--"));

		// an aborted transfer
		Page.calls.clear();
		// A 400000-byte body served with delay=100 keeps the download running long enough to abort
		// it.
		String url = base + "/file?size=400000&delay=100";
		String id = Page.call(Host.webView(a), Page.command("fenmero.filesystem.filetransfer", "download",
				new JSONObject().put("url", url).put("fileName", root + "/slow.bin")).put("instanceId", "t1")).get(0);
		// The wait for the first onProgress means the download is under way before abort is sent.
		DataCalls.event("onProgress");
		assertEquals("nativeResolve", call("abort", new JSONObject()).name);
		Host.idleUntil(() -> Page.answer(id) != null, 10000);
		// The aborted download rejects with code 4, echoes its source and target, and leaves no
		// slow.bin behind.
		JSONObject aborted = error(Page.answer(id));
		assertEquals(4, aborted.getInt("code"));
		assertEquals(url, aborted.getString("source"));
		assertEquals(root + "/slow.bin", aborted.getString("target"));
		assertFalse(new File(root, "slow.bin").exists());

		// a missing file, a bad URL and an HTTP error
		assertEquals(1, error(call("upload", new JSONObject().put("url", base + "/echo").put("fileName", root + "/none"))).getInt("code"));
		assertEquals(2, error(call("download", new JSONObject().put("url", "htp:/x").put("fileName", root + "/x"))).getInt("code"));
		JSONObject notFound = error(call("download", new JSONObject().put("url", base + "/none").put("fileName", root + "/x")));
		assertEquals(3, notFound.getInt("code"));
		assertEquals(404, notFound.getInt("http_status"));
	}

	@Test
	public void whitelistBlocked() throws Exception {
		// the server would answer, but this contents' whitelist allows transfers only below /ok/
		DataCalls.installContents("<fenmero-whitelist><allowed>*</allowed>"
				+ "<rules scope=\"api\" api=\"fenmero.filetransfer.download\"><allowed>http://127.0.0.1:*/ok/*</allowed></rules>"
				+ "<rules scope=\"api\" api=\"fenmero.filetransfer.upload\"><allowed>http://127.0.0.1:*/ok/*</allowed></rules>"
				+ "</fenmero-whitelist>");
		// The whitelist is installed before the server and the activity start.
		String url = WebServer.start(0) + "/file?size=10";
		a = Host.startWithPage();
		// /file lies outside /ok/, so the download rejects with code 3 and http_status 0 rather
		// than a server status, still reporting the source URL, and the upload rejects with 3 as
		// well.
		JSONObject download = error(call("download", new JSONObject().put("url", url).put("fileName", a.getFilesDir() + "/x")));
		assertEquals(3, download.getInt("code"));
		assertEquals(0, download.getInt("http_status"));
		assertEquals(url, download.getString("source"));
		assertEquals(3, error(call("upload", new JSONObject().put("url", url).put("fileName", a.getFilesDir() + "/x"))).getInt("code"));
	}
}
