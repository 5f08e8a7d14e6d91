// Stand-in for the device: README's start command runs this under Robolectric.
// It starts the app as Android would (see Host), idles until the WebView has loaded the
// contents' index page, then prints what the screen holds and the URL that the WebView loaded.
// -Dfenmero.png=FILE also writes a PNG of the activity window.
// -Dfenmero.page=FILE plays a page (see Page): one JSON object a line, either an API call
// {"className":…,"methodName":…,"instanceId":…,"args":…} or a device or user action:
// {"key":"BACK"}, {"click":"<view id name>"}, {"open":"<url>"}, {"permission":"grant"|"deny"},
// {"network":true|false}, {"battery":<level>,"charging":true|false}, {"restart":true} (leave the app and
// come back), {"dialog":"positive"|"negative"} (press a button of the dialog shown), {"wait":<ms>}.
// -Dfenmero.update=<archive>:<version>[:force|:silent] first starts the AWS stand-in (stubs/aws/UpdateServer),
// which offers that archive as that contents version.
// Sensors and media: {"sensor":"accelerometer"|"magnetometer","values":[x,y,z]} (no values: the sensor is present),
// {"location":[lat,lng],"altitude":m}, {"result":"<file>"|null} (the camera, picker or capture app answers), {"media":"<url>","duration":<ms>}.
// {"overlay":"<jpeg file>"|null} (in the CaptureOverlay that the app started, the camera takes that picture at the shutter; null: BACK).
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import aws.UpdateServer;

import com.fenmero.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.json.JSONObject;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Page.class)
public class StartRunner {
	@Test
	public void start() throws Exception {
		String update = System.getProperty("fenmero.update");
		UpdateServer server = update != null && !update.isEmpty() ? UpdateServer.fromSpec(update).start() : null;
		if (server != null) {
			System.out.println("update server: offers " + server.contentsUrl());
			server.log = line -> System.out.println("update server <- " + line);
		}
		Activity activity = Host.launch().get();
		boolean loaded = Host.idleUntil(() -> {
			String url = Host.loadedUrl(activity);
			return url != null && url.endsWith("/index.html");
		}, 30000);
		printScreen(activity);
		if (!loaded) {
			System.out.println("the index page did not load");
		}
		String page = System.getProperty("fenmero.page");
		if (loaded && page != null && !page.isEmpty()) {
			playPage(activity, page);
		}
		String png = System.getProperty("fenmero.png");
		if (png != null && !png.isEmpty()) {
			writePng(activity, png);
		}
		if (server != null) {
			server.stop();
		}
	}

	static void playPage(Activity activity, String file) throws Exception {
		Page.listener = call -> System.out.println("page <- " + call);
		Page.openSession(Host.webView(activity), "session-1");
		Host.idleFor(100);
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			JSONObject step = new JSONObject(line);
			System.out.println("page -> " + line.trim());
			if (step.has("className")) {
				Page.call(Host.webView(activity), step);
			} else {
				Host.act(activity, step);
			}
			Host.idleFor(step.optLong("wait", 200));
		}
		printScreen(activity);
	}

	static void printScreen(Activity activity) {
		System.out.println("activity: " + activity.getClass().getName());
		if (activity instanceof FragmentActivity) {
			for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
				System.out.println("fragment: " + f.getClass().getSimpleName() + " [" + f.getTag() + "] "
						+ (f.isVisible() ? "visible" : "hidden"));
			}
		}
		printView(activity, "tab bar top", R.id.fenmeroTabBarTop);
		printView(activity, "tab bar bottom", R.id.fenmeroTabBarBottom);
		printView(activity, "navigation bar top", R.id.fenmeroNavigationBarTop);
		printView(activity, "navigation bar bottom", R.id.fenmeroNavigationBarBottom);
		printView(activity, "slide menu top", R.id.fenmeroSlideMenuScrollTop);
		printView(activity, "slide menu bottom", R.id.fenmeroSlideMenuScrollBottom);
		System.out.println("webview url: " + Host.loadedUrl(activity));
	}

	static void printView(Activity activity, String name, int id) {
		View v = activity.findViewById(id);
		System.out.println(name + ": " + (v == null ? "none" : v.isShown() ? "visible" : "hidden"));
	}

	static void writePng(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("png: " + file);
	}
}
