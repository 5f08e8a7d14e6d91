package com.fenmero.app.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import host.Host;
import host.Page;

// Test helpers of the storage and data APIs' tests.
public final class DataCalls {
	private DataCalls() {
	}

	// calls a method of one API instance as the page would; returns the page's answer (null if none came)
	public static Page.Call call(Activity a, String className, String instanceId, String method, Object args) throws Exception {
		// instanceId sends the command to one API instance. The first value is the call id, which
		// is used to match the page's answer.
		String id = Page.call(Host.webView(a), Page.command(className, method, args).put("instanceId", instanceId)).get(0);
		Page.Call[] answer = new Page.Call[1];
		// A one-element array lets the lambda keep the answer. If the wait times out, it stays
		// null.
		Host.idleUntil(() -> (answer[0] = Page.answer(id)) != null, 10000);
		return answer[0];
	}

	// waits for the page's event of that name; returns its argument, or null if none came
	public static Object event(String name) throws Exception {
		String text = "\"callbackName\":\"" + name + "\"";
		Host.idleUntil(() -> Page.last("nativeCallback", text) != null, 10000);
		// Looked up again because the wait keeps no value. This is null if no event came in time.
		Page.Call c = Page.last("nativeCallback", text);
		return c == null ? null : c.object().opt("args");
	}

	// makes the sample contents with another whitelist.xml the current contents; call before Host.startWithPage
	public static void installContents(String whitelist) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File zip = new File(app.getCacheDir(), "test-contents.zip");
		try (ZipInputStream in = new ZipInputStream(app.getAssets().open("contents/contents.zip"));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				// A fresh entry holding only the name lets the replaced whitelist differ in length
				// from the original.
				out.putNextEntry(new ZipEntry(e.getName()));
				// Every entry is copied as it is, except names ending in whitelist.xml, which get
				// the given text as UTF-8.
				out.write(e.getName().endsWith("whitelist.xml") ? whitelist.getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
			}
		}
		WebContents contents = ContentsManager.getInstance().createContents(app, 1, Uri.fromFile(zip).toString());
		ContentsManager.getInstance().setCurrentContents(app, contents.getId());
	}
}
