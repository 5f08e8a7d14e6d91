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
// The screens that the app starts open on top (Host.followScreens); the steps act on the top screen and API lines go
// to the shown WebView of the topmost screen that has one. Screen steps: {"tab":n}, {"menu":n}, {"row":n} (taps from 0), {"rotate":"landscape"|"portrait"},
// {"keyboard":true|false}, {"pull":true}, {"fileInput":"<accept type>"} (the next {"result"} answers the chooser),
// {"videoEnd":true}, {"flash":true} (a camera with a flash), {"offer":"<archive>:<version>[:force|:silent]"}
// (the update stand-in's new offer). A line that is a JSON array of API calls queues them in one request.
package host;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import aws.UpdateServer;

import com.fenmero.app.R;
import com.fenmero.app.ui.views.AppWebView;
import com.fenmero.app.ui.views.NativeTabBarView;

import keyboard.Keyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Page.class, Keyboard.class, Keyboard.Screen.class})
public class StartRunner {
	private static UpdateServer server = null;

	@Test
	public void start() throws Exception {
		String update = System.getProperty("fenmero.update");
		if (update != null && !update.isEmpty()) {
			offer(update);
		}
		Page.engine = true;
		Host.followScreens = true;
		Host.screenChanged = StartRunner::printScreen;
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
			writePng(Host.top(), png);
		}
		if (server != null) {
			server.stop();
		}
	}

	// the update stand-in offers the archive "<archive>:<version>[:force|:silent]" from now on
	static void offer(String spec) throws Exception {
		if (server != null) {
			server.stop();
		}
		server = UpdateServer.fromSpec(spec).start();
		System.out.println("update server: offers " + server.contentsUrl());
		server.log = line -> System.out.println("update server <- " + line);
	}

	static void playPage(Activity activity, String file) throws Exception {
		Page.listener = call -> System.out.println("page <- " + call);
		Host.idleFor(100);
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("page -> " + line.trim());
			boolean many = line.trim().startsWith("[");
			JSONObject step = many ? new JSONObject() : new JSONObject(line);
			try {
				if (many || step.has("className")) {
					JSONArray calls = many ? new JSONArray(line) : new JSONArray().put(step);
					JSONObject[] commands = new JSONObject[calls.length()];
					for (int i = 0; i < commands.length; i++) {
						commands[i] = calls.getJSONObject(i);
					}
					Page.call(Host.page(), commands);
				} else if (step.has("offer")) {
					offer(step.getString("offer"));
				} else {
					Host.act(Host.top(), step);
				}
				Host.idleFor(step.optLong("wait", 200));
			} catch (Exception e) {
				System.out.println("host: the step failed: " + e);
			}
		}
		printScreen(Host.top());
	}

	static void printScreen(Activity activity) {
		System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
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
		NativeTabBarView tabs = Host.find(activity.getWindow().getDecorView(), NativeTabBarView.class);
		StringBuilder badges = new StringBuilder();
		for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
			View badge = ((ViewGroup) tabs.getChildAt(i)).getChildAt(2);
			badges.append(" ").append(i).append(":").append(badge.isShown() ? ((TextView) badge).getText() : "-");
		}
		if (tabs != null) {
			System.out.println("tab badges:" + badges);
		}
		int requested = activity.getRequestedOrientation();
		System.out.println("orientation: " + (activity.getResources().getConfiguration().orientation == 2 ? "landscape" : "portrait")
				+ ", requested " + (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait"
				: requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "any"));
		int flags = activity.getWindow().getAttributes().flags;
		int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
		System.out.println("window: keep screen on " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
				+ ", full screen " + ((ui & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
				+ ", status bar " + ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0 ? "overlay" : "shown"));
		RecyclerView rows = Host.find(activity.getWindow().getDecorView(), RecyclerView.class);
		for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
			System.out.println("row " + i + ":" + texts(rows.getChildAt(i)).replace('\n', ' '));
		}
		AppWebView webView = Host.webView(activity);
		System.out.println("webview url: " + (webView == null ? null : webView.getUrl()));
	}

	// the texts a row shows
	static String texts(View view) {
		if (view instanceof TextView) {
			return view.isShown() ? " [" + ((TextView) view).getText() + "]" : "";
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	static void printView(Activity activity, String name, int id) {
		View v = activity.findViewById(id);
		System.out.println(name + ": " + (v == null ? "none" : Host.find(v.getRootView(), view -> view.getId() == id) != null ? "visible" : "hidden"));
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
