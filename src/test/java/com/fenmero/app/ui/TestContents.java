package com.fenmero.app.ui;

import android.content.Context;
import android.net.Uri;

import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;

import host.Host;
import host.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Contents for a test: writes an archive and makes it the current contents, as a downloaded update
// is (ContentsManager.createContents + setCurrentContents), so that the app's start extracts and loads it.
public final class TestContents {
	/**
	 * Whitelist allowing every URL.
	 */
	public static final String ALLOW_ALL = "<fenmero-whitelist><allowed>*</allowed></fenmero-whitelist>";
	// a 1x1 PNG image, as archive text
	public static final String PNG = new String(Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="), StandardCharsets.ISO_8859_1);

	private TestContents() {
	}

	// properties: "KEY=value" lines of fenmero-config.xml; files: web/ path and text pairs (beside index.html)
	public static WebContents install(String properties, String whitelist, String... files) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		StringBuilder config = new StringBuilder("<fenmero-configuration>");
		for (String line : properties.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				config.append("<property name=\"").append(line.substring(0, eq).trim()).append("\">")
						.append(line.substring(eq + 1).trim()).append("</property>");
			}
		}
		// nanoTime keeps every call's archive distinct within one run.
		File zip = new File(app.getFilesDir(), "test-contents-" + System.nanoTime() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, "web/index.html", "<html><body>index</body></html>");
			put(out, "web/fenmero-config.xml", config.append("</fenmero-configuration>").toString());
			put(out, "web/whitelist.xml", whitelist);
			// Files come as name and text pairs. An odd last element is ignored.
			for (int i = 0; i + 1 < files.length; i += 2) {
				put(out, "web/" + files[i], files[i + 1]);
			}
		}
		ContentsManager manager = ContentsManager.getInstance();
		// Registered as version 1 from a file URI, and made current so the next start extracts and
		// loads it.
		WebContents contents = manager.createContents(app, 1, Uri.fromFile(zip).toString());
		manager.setCurrentContents(app, contents.getId());
		return contents;
	}

	// Host.startWithPage that keeps the activity's controller, for the system's lifecycle steps
	public static ActivityController<? extends Activity> start() throws Exception {
		Page.reset();
		ActivityController<? extends Activity> controller = Host.launch();
		Activity a = controller.get();
		// String.valueOf turns a null URL, not yet loaded, into "null" instead of throwing.
		if (!Host.idleUntil(() -> String.valueOf(Host.loadedUrl(a)).endsWith("/index.html"), 30000)) {
			throw new AssertionError("index.html did not load");
		}
		Page.openSession(Host.webView(a), "session-1");
		Host.idleFor(100);
		return controller;
	}

	// the URL of a file of the contents, beside the index page the activity loaded
	public static String url(Activity activity, String file) {
		// Replaces every "index.html" in the URL, so it relies on that name appearing only as the
		// file name.
		return Host.loadedUrl(activity).replace("index.html", file);
	}

	private static void put(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		// Chars above 255 cannot be encoded in ISO-8859-1 and are written as '?'.
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.closeEntry();
	}
}
