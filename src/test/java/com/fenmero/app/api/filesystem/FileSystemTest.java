/*
 * Tests the file system API, whose methods are split over sub-APIs such as filesystemfactory,
 * directoryentry, directoryreader, fileentry, filereader and filewriter, each called on instance 1
 * through DataCalls. A rejection carries a bare integer code. The tests pin 1 for a missing entry,
 * 2 for removing a non-empty directory, 8 for writing a missing file, 11 for an unknown file
 * system type and 12 for a target that already exists. entriesReadWrite builds its state step by
 * step, so each step depends on the files the earlier steps created.
 */
package com.fenmero.app.api.filesystem;

import android.app.Activity;

import com.fenmero.app.api.DataCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class FileSystemTest {
	/**
	 * Set by each test before any helper is used.
	 */
	Activity a;

	/**
	 * Prefixes the sub-API name with fenmero.filesystem and always addresses instance 1.
	 */
	Page.Call call(String api, String method, JSONObject args) throws Exception {
		return DataCalls.call(a, "fenmero.filesystem." + api, "1", method, args);
	}

	/**
	 * Asserts a resolve, showing the whole call on failure, and returns the answer JSON.
	 */
	JSONObject ok(String api, String method, JSONObject args) throws Exception {
		Page.Call c = call(api, method, args);
		assertEquals(c.toString(), "nativeResolve", c.name);
		return c.object();
	}

	/**
	 * Asserts a reject and returns its integer error code.
	 */
	int error(String api, String method, JSONObject args) throws Exception {
		Page.Call c = call(api, method, args);
		assertEquals(c.toString(), "nativeReject", c.name);
		return c.object().getInt("error");
	}

	@Test
	public void factoryRoots() throws Exception {
		a = Host.startWithPage();
		// Type 0 maps to the cache folder under the name temporary and type 1 to the files folder
		// under the name persistent, while type 5 rejects with 11.
		JSONObject temporary = ok("filesystemfactory", "requestFileSystem", new JSONObject().put("type", 0)).getJSONObject("result");
		assertEquals("temporary", temporary.getString("name"));
		assertEquals(a.getCacheDir().getAbsolutePath(), temporary.getString("root_path"));
		JSONObject persistent = ok("filesystemfactory", "requestFileSystem", new JSONObject().put("type", 1)).getJSONObject("result");
		assertEquals("persistent", persistent.getString("name"));
		assertEquals(a.getFilesDir().getAbsolutePath(), persistent.getString("root_path"));
		assertEquals(11, error("filesystemfactory", "requestFileSystem", new JSONObject().put("type", 5)));
		assertEquals(a.getFilesDir().getAbsolutePath(), ok("filesystemfactory", "getApplicationFilesRoot", null).getString("result"));
		assertEquals(a.getCacheDir().getAbsolutePath(), ok("filesystemfactory", "getApplicationCacheRoot", null).getString("result"));
		assertEquals(a.getExternalFilesDir(null).getAbsolutePath(), ok("filesystemfactory", "getApplicationExternalFilesRoot", null).getString("result"));
		assertEquals(a.getExternalCacheDir().getAbsolutePath(), ok("filesystemfactory", "getApplicationExternalCacheRoot", null).getString("result"));
	}

	@Test
	public void entriesReadWrite() throws Exception {
		a = Host.startWithPage();
		String root = a.getFilesDir().getAbsolutePath();
		String dir = root + "/d";
		JSONObject getDir = new JSONObject().put("fullPath", "file://" + root).put("path", "d");
		assertEquals(1, error("directoryentry", "getDirectory", getDir));
		assertEquals(dir, ok("directoryentry", "getDirectory", getDir.put("create", true)).getJSONObject("result").getString("fullPath"));
		ok("directoryentry", "getDirectory", getDir.put("create", false));
		assertEquals(0, ok("directoryreader", "readEntries", new JSONObject().put("path", dir)).getJSONArray("result").length());
		JSONObject getFile = new JSONObject().put("fullPath", dir).put("filePath", "a.txt");
		assertEquals(1, error("directoryentry", "getFile", getFile));
		String file = ok("directoryentry", "getFile", getFile.put("create", true)).getJSONObject("result").getString("fullPath");
		// getFile still has create true from the call before, so adding exclusive on an existing
		// file rejects with 12.
		assertEquals(12, error("directoryentry", "getFile", getFile.put("exclusive", true)));

		// write, then read back as text and as a data URL, with their events
		ok("filewriter", "write", new JSONObject().put("fileName", file).put("text", "hello"));
		// After a write, the test checks each write event's argument: onWriteEnd and onWrite carry
		// false and onWriteStart carries true.
		assertEquals(Boolean.FALSE, DataCalls.event("onWriteEnd"));
		assertEquals(Boolean.TRUE, DataCalls.event("onWriteStart"));
		assertEquals(Boolean.FALSE, DataCalls.event("onWrite"));
		// readAsText gets no direct answer, so the text is read from target.result of the
		// onLoadEnd and onLoad events.
		Page.call(Host.webView(a), Page.command("fenmero.filesystem.filereader", "readAsText", new JSONObject().put("fullPath", file)).put("instanceId", "1"));
		assertEquals("hello", ((JSONObject) DataCalls.event("onLoadEnd")).getJSONObject("target").getString("result"));
		assertEquals("hello", ((JSONObject) DataCalls.event("onLoad")).getJSONObject("target").getString("result"));
		assertEquals(Boolean.TRUE, DataCalls.event("onLoadStart"));
		// The recorded calls are cleared before each new read so the onLoad checked next belongs
		// to that read.
		Page.calls.clear();
		Page.call(Host.webView(a), Page.command("fenmero.filesystem.filereader", "readAsDataURL", new JSONObject().put("fullPath", file)).put("instanceId", "1"));
		// The data URL's MIME type follows the file extension, .txt giving text/plain and .png
		// giving image/png, even though p.png holds only three raw bytes.
		assertEquals("data:text/plain;base64,aGVsbG8=", ((JSONObject) DataCalls.event("onLoad")).getJSONObject("target").getString("result"));
		Files.write(new File(dir, "p.png").toPath(), new byte[]{1, 2, 3});
		Page.calls.clear();
		Page.call(Host.webView(a), Page.command("fenmero.filesystem.filereader", "readAsDataURL", new JSONObject().put("fullPath", dir + "/p.png")).put("instanceId", "1"));
		assertEquals("data:image/png;base64,AQID", ((JSONObject) DataCalls.event("onLoad")).getJSONObject("target").getString("result"));
		new File(dir, "p.png").delete();

		// entries: metadata, listing, parent, copy, move, remove
		JSONObject meta = ok("fileentry", "file", new JSONObject().put("name", "a.txt").put("fullPath", file)).getJSONObject("result");
		assertEquals(5, meta.getInt("size"));
		assertEquals("persistent", meta.getString("type"));
		JSONArray entries = ok("directoryreader", "readEntries", new JSONObject().put("path", dir)).getJSONArray("result");
		assertEquals(1, entries.length());
		assertEquals("a.txt", entries.getJSONObject(0).getString("name"));
		assertTrue(entries.getJSONObject(0).getBoolean("isFile"));
		assertEquals(dir, ok("fileentry", "getParent", new JSONObject().put("fullPath", file)).getJSONObject("result").getString("fullPath"));
		// Copying to b.txt keeps all 5 bytes, and a second copy to the same name rejects with 12.
		JSONObject copy = ok("fileentry", "copyTo", new JSONObject().put("fullPath", file).put("parentPath", dir).put("newName", "b.txt")).getJSONObject("result");
		assertEquals(5, copy.getInt("size"));
		assertEquals(12, error("fileentry", "copyTo", new JSONObject().put("fullPath", file).put("parentPath", dir).put("newName", "b.txt")));
		// The move takes d/b.txt out of d into the root under the new name c.txt, keeping its 5
		// bytes.
		JSONObject moved = ok("fileentry", "moveTo", new JSONObject().put("fullPath", dir + "/b.txt").put("parentPath", root).put("newName", "c.txt")).getJSONObject("result");
		assertEquals(root + "/c.txt", moved.getString("fullPath"));
		assertEquals(5, moved.getInt("size"));
		// Copying directory d also copies its contents, so d2/a.txt exists afterwards.
		ok("directoryentry", "copyTo", new JSONObject().put("fullPath", dir).put("parentPath", root).put("newName", "d2"));
		assertTrue(new File(root, "d2/a.txt").isFile());
		// Plain remove of d fails with 2 while d still holds a.txt, whereas removeRecursively
		// deletes d together with its contents.
		assertEquals(2, error("directoryentry", "remove", new JSONObject().put("fullPath", dir)));
		ok("fileentry", "remove", new JSONObject().put("fullPath", root + "/c.txt"));
		assertFalse(new File(root, "c.txt").exists());
		ok("directoryentry", "removeRecursively", new JSONObject().put("fullPath", dir));
		assertFalse(new File(dir).exists());

		// a missing file
		String missing = dir + "/a.txt";
		// After removeRecursively, d and its a.txt are gone, so each operation here fails with 1,
		// except write, which fails with 8.
		assertEquals(1, error("filereader", "readAsText", new JSONObject().put("fullPath", missing)));
		assertEquals(1, error("fileentry", "remove", new JSONObject().put("fullPath", missing)));
		assertEquals(1, error("fileentry", "moveTo", new JSONObject().put("fullPath", missing).put("parentPath", root).put("newName", "x")));
		assertEquals(1, error("directoryreader", "readEntries", new JSONObject().put("path", dir)));
		assertEquals(8, error("filewriter", "write", new JSONObject().put("fileName", missing)));
	}
}
