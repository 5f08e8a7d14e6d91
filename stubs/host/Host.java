// Stand-in for the Android host: what the system does around the app, played under Robolectric.
// It launches the app as Android would (the Application from the manifest, then the
// MAIN/LAUNCHER activity from the package's launch intent), binds the app's service,
// and idles the main looper while the app's background work runs. With followScreens set (the
// start command's device; tests start screens by hand), it also starts the app's own screens that the
// app asks for, finishes them and hands their results back, and turns the screen as the app asks.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.fenmero.app.api.capture.CaptureOverlay;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.views.AppWebView;
import com.fenmero.app.ui.views.NativeTabBarView;
import com.fenmero.app.ui.views.SlideMenuView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import mediastore.MediaStoreProvider;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
	// the answer to the app's next permission request: true grants, false denies, null leaves it pending
	public static Boolean permissionAnswer = null;
	private static Activity current = null;
	// the controller of the launched activity, to drive its lifecycle
	public static ActivityController<? extends Activity> controller = null;
	private static ShadowActivity.PermissionsRequest answered = null;
	// set by the start command: the host follows the screens that the app starts (see followScreens())
	public static boolean followScreens = false;
	// told of each change of the top screen (the start command prints it)
	public static Consumer<Activity> screenChanged = activity -> { };
	// the app's screens, the top one last
	private static final List<Screen> screens = new ArrayList<>();
	// the way the user holds the device: "port" or "land"
	private static String deviceOrientation = "port";

	private Host() {
	}

	// a screen the host started, with the screen that started it for a result (or null) and its request
	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Screen caller;
		final Intent request;
		// the display's orientation that the screen last got
		int orientation = application().getResources().getConfiguration().orientation;

		Screen(ActivityController<? extends Activity> controller, Screen caller, Intent request) {
			this.controller = controller;
			this.caller = caller;
			this.request = request;
		}
	}

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	// bindService creates no service under Robolectric: the host creates it and hands its binder on
	public static void bindServices() {
		Application app = application();
		Intent intent = new Intent(app, ContentsUpdateService.class);
		ContentsUpdateService service = Robolectric.buildService(ContentsUpdateService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ContentsUpdateService.class), service.onBind(intent));
	}

	// the launcher's tap on the app icon
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Application app = application();
		DeviceParts.install();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		bindServices();
		install();
		MediaStoreProvider.install();
		// a new device: FileProvider's roots, cached in a static, name the last test's storage
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new java.util.HashMap<>());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		current = controller.get();
		Host.controller = controller;
		screens.clear();
		screens.add(new Screen(controller, null, intent));
		return controller;
	}

	// launches the app, waits for the contents' index page, then opens the page's API session
	public static Activity startWithPage() throws Exception {
		Page.reset();
		permissionAnswer = null;
		Activity activity = launch().get();
		if (!idleUntil(() -> {
			String url = loadedUrl(activity);
			return url != null && url.endsWith("/index.html");
		}, 30000)) {
			StringBuilder screen = new StringBuilder();
			for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
				screen.append(' ').append(f.getTag()).append(f.isVisible() ? "(visible)" : "");
			}
			throw new AssertionError("index.html did not load: url " + loadedUrl(activity) + ", fragments" + screen);
		}
		Page.openSession(webView(activity), "session-1");
		idleFor(100);
		return activity;
	}

	// the page calls an API; returns the page's answer (nativeResolve or nativeReject) once it comes
	public static Page.Call callApi(Activity activity, String className, String methodName, Object args, long timeoutMillis) throws Exception {
		String id = Page.call(webView(activity), Page.command(className, methodName, args)).get(0);
		Page.Call[] answer = new Page.Call[1];
		idleUntil(() -> (answer[0] = Page.answer(id)) != null, timeoutMillis);
		return answer[0];
	}

	// runs the main looper (and its clock) while background threads work, until the condition holds
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (followScreens) {
				followScreens();
			}
			answerPermissions();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	public static void idleFor(long millis) {
		idleUntil(() -> false, millis);
	}

	// the top screen: the activity the user sees
	public static Activity top() {
		return screens.isEmpty() ? current : screens.get(screens.size() - 1).controller.get();
	}

	// the WebView of the topmost screen that shows a page: the page whose script runs (a splash screen covers it)
	public static AppWebView page() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			AppWebView webView = webView(screens.get(i).controller.get());
			if (webView != null) {
				return webView;
			}
		}
		return null;
	}

	// Android's part when the app starts or finishes its own screens: a started one comes on top (one that
	// is already on top and launches singleTop gets the intent through onNewIntent), a finished one goes and
	// its result goes to the screen that started it. Intents for other apps stay recorded for the steps.
	static void followScreens() {
		ShadowInstrumentation instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
		List<Intent> started = ReflectionHelpers.getField(instrumentation, "startedActivities");
		List<ShadowActivity.IntentForResult> forResults = ReflectionHelpers.getField(instrumentation, "startedActivitiesForResults");
		boolean changed = false;
		for (Intent intent : new ArrayList<>(started)) {
			ActivityInfo info = ownScreen(intent);
			if (info == null) {
				continue;
			}
			started.remove(intent);
			boolean forResult = forResults.removeIf(r -> r.intent == intent);
			Screen top = screens.get(screens.size() - 1);
			// Only the top screen gets onNewIntent. A singleTask or singleInstance screen lower
			// down is built anew here, where Android would bring the existing one to the top.
			if (top.controller.get().getClass().getName().equals(info.name) && (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
				top.controller.newIntent(intent);
			} else {
				top.controller.pause();
				try {
					screens.add(new Screen(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup(),
							forResult ? top : null, intent));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				top.controller.stop();
			}
			changed = true;
		}
		// With i > 0, the first screen is never removed or destroyed here, even when it finishes.
		// Android, by contrast, destroys a finished activity.
		for (int i = screens.size() - 1; i > 0; i--) {
			Screen screen = screens.get(i);
			Activity activity = screen.controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			screens.remove(i);
			screen.controller.pause();
			if (screen.caller != null) {
				shadowOf(screen.caller.controller.get()).receiveResult(screen.request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			if (i == screens.size()) {
				screens.get(i - 1).controller.restart().start().resume();
			}
			screen.controller.stop().destroy();
			changed = true;
		}
		changed |= orient();
		if (changed) {
			current = top();
			screenChanged.accept(current);
		}
	}

	// the app's own activity that an intent starts, or null (CaptureOverlay: the {"overlay"} step plays it)
	private static ActivityInfo ownScreen(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !application().getPackageName().equals(component.getPackageName())
				|| CaptureOverlay.class.getName().equals(component.getClassName())) {
			return null;
		}
		try {
			return application().getPackageManager().getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	// the user turns the device ("landscape" or "portrait"); the screen follows as the host idles
	public static void rotate(String to) {
		deviceOrientation = to.startsWith("land") ? "land" : "port";
	}

	// the display follows the device, or the fixed orientation the top screen asks for, and the top screen gets
	// the configuration change; returns whether the screen turned
	private static boolean orient() {
		Screen top = screens.get(screens.size() - 1);
		int requested = top.controller.get().getRequestedOrientation();
		String want = requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "port"
				: requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "land" : deviceOrientation;
		Configuration display = application().getResources().getConfiguration();
		if ((display.orientation == Configuration.ORIENTATION_LANDSCAPE) != want.equals("land")) {
			RuntimeEnvironment.setQualifiers("+" + want);
			display = application().getResources().getConfiguration();
		}
		if (top.orientation == display.orientation) {
			return false;
		}
		top.orientation = display.orientation;
		top.controller.configurationChange(new Configuration(display));
		return true;
	}

	// the user's answer in the system's permission dialog
	static void answerPermissions() {
		if (current == null || permissionAnswer == null) {
			return;
		}
		ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
		if (request == null || request == answered) {
			return;
		}
		answered = request;
		// Every permission in one request gets the same answer, whereas the system dialog lets the
		// user grant some and deny others.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = permissionAnswer ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (permissionAnswer) {
			shadowOf(application()).grantPermissions(request.requestedPermissions);
		}
		// the answer comes back as the system's: it also ends the activity's pending request
		Intent data = new Intent();
		data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions);
		data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		ReflectionHelpers.callInstanceMethod(Activity.class, current, "dispatchRequestPermissionsResult",
				ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
				ReflectionHelpers.ClassParameter.from(Intent.class, data));
	}

	// a device or user action of a page file (see StartRunner)
	public static void act(Activity activity, JSONObject step) {
		Context app = application();
		if (step.has("wifi")) {
			DeviceParts.setWifi(step.optBoolean("wifi"), step.optString("ssid", null), step.optString("bssid", null), step.optJSONArray("scan"));
		} else if (step.has("alarm")) {
			DeviceParts.fireAlarm();
		} else if (step.has("tapNotification")) {
			DeviceParts.tapNotification(activity);
		} else if (step.has("boot")) {
			DeviceParts.boot();
		} else if (step.has("key")) {
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.optString("key"));
			long now = SystemClock.uptimeMillis();
			activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
			activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
		} else if (step.has("click")) {
			int id = activity.getResources().getIdentifier(step.optString("click"), "id", app.getPackageName());
			find(activity.getWindow().getDecorView(), v -> v.getId() == id).performClick();
		} else if (step.has("tab")) {
			ViewGroup tabs = find(activity.getWindow().getDecorView(), NativeTabBarView.class);
			((ViewGroup) tabs.getChildAt(step.optInt("tab"))).getChildAt(0).performClick();
		} else if (step.has("menu")) {
			ViewGroup menu = find(activity.getWindow().getDecorView(), SlideMenuView.class);
			((ViewGroup) menu.getChildAt(0)).getChildAt(step.optInt("menu")).performClick();
		} else if (step.has("row")) {
			RecyclerView rows = find(activity.getWindow().getDecorView(), RecyclerView.class);
			rows.findViewHolderForAdapterPosition(step.optInt("row")).itemView.performClick();
		} else if (step.has("rotate")) {
			rotate(step.optString("rotate"));
		} else if (step.has("keyboard")) {
			keyboard.Keyboard.show(activity, step.optBoolean("keyboard"));
		} else if (step.has("pull")) {
			pull(activity);
		} else if (step.has("fileInput")) {
			fileInput(activity, step.optString("fileInput"));
		} else if (step.has("videoEnd")) {
			shadowOf(find(activity.getWindow().getDecorView(), VideoView.class)).getOnCompletionListener().onCompletion(null);
		} else if (step.has("flash")) {
			CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
			shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", flash);
		} else if (step.has("open")) {
			// the engine resolves the link against the page it is on
			AppWebView w = webView(activity);
			Page.open(w, w.getUrl() == null ? step.optString("open") : java.net.URI.create(w.getUrl()).resolve(step.optString("open")).toString());
		} else if (step.has("permission")) {
			permissionAnswer = "grant".equals(step.optString("permission"));
		} else if (step.has("network")) {
			setNetwork(step.optBoolean("network"));
		} else if (step.has("battery")) {
			setBattery(step.optInt("battery"), step.optBoolean("charging"));
		} else if (step.has("webserver")) {
			System.out.println("webserver: " + webserver.WebServer.start(step.optInt("webserver")));
		} else if (step.has("restart")) {
			restart();
		} else if (step.has("dialog")) {
			pressDialogButton(step.optString("dialog"));
		} else if (step.has("sensor")) {
			sensorReading(step.optString("sensor"), step.optJSONArray("values"));
		} else if (step.has("location")) {
			JSONArray fix = step.optJSONArray("location");
			locationFix(fix.optDouble(0), fix.optDouble(1), step.optDouble("altitude", 0));
		} else if (step.has("result")) {
			activityResult(activity, step.isNull("result") ? null : new File(step.optString("result")));
		} else if (step.has("media")) {
			mediaInfo(activity, step.optString("media"), step.optInt("duration", 1000));
		} else if (step.has("overlay")) {
			overlayCapture(activity, step.isNull("overlay") ? null : new File(step.optString("overlay")));
		} else if (!step.has("wait")) {
			System.out.println("host: unknown step " + step);
		}
	}

	// the user pulls the page down and lets go; Robolectric draws no frames, so the host ends the spinner's animation as the display would
	static void pull(Activity activity) {
		SwipeRefreshLayout swipe = find(activity.getWindow().getDecorView(), SwipeRefreshLayout.class);
		long now = SystemClock.uptimeMillis();
		for (int y = 10; y <= 460; y += 50) {
			int action = y == 10 ? MotionEvent.ACTION_DOWN : y == 460 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(now, now, action, swipe.getWidth() / 2f, y, 0);
			swipe.dispatchTouchEvent(e);
			e.recycle();
		}
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
	}

	// the page's <input type=file accept=…> is tapped: the engine asks the app's WebChromeClient for a file chooser,
	// and the page is told the files picked (the next {"result"} step answers the chooser)
	static void fileInput(Activity activity, String accept) {
		AppWebView w = webView(activity);
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {accept}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accept); }
		};
		ValueCallback<Uri[]> picked = uris -> {
			JSONArray files = new JSONArray();
			for (int i = 0; uris != null && i < uris.length; i++) {
				files.put(uris[i].toString());
			}
			if (Page.listener != null) {
				Page.listener.accept(new Page.Call("fileInput", uris == null ? "null" : files.toString()));
			}
		};
		shadowOf(w).getWebChromeClient().onShowFileChooser(w, picked, params);
	}

	public static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connection always reports Wi-Fi, whatever network a device would use.
		NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setActiveNetworkInfo(info);
		application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void setBattery(int level, boolean charging) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		application().sendStickyBroadcast(intent);
	}

	// the shown AppWebView of the activity, or null
	public static AppWebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView(), AppWebView.class);
	}

	public static String loadedUrl(Activity activity) {
		AppWebView webView = webView(activity);
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	static <T extends View> T find(View view, Class<T> cls) {
		return cls.cast(find(view, cls::isInstance));
	}

	// the first shown view that is the one asked for, or null
	static View find(View view, Predicate<View> which) {
		if (which.test(view) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// what installing the app on a device gives: the normal (install-time) permissions among those
	// that the manifest asks for, and the system settings' defaults (AOSP SettingsProvider defaults.xml)
	static void install() {
		shadowOf(application()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
				Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
		Settings.System.putInt(application().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
	}

	// the user leaves the launched app (HOME) and comes back to it
	public static void restart() {
		controller.pause().stop();
		idleFor(100);
		controller.restart().resume();
	}

	// the user closes the launched app, so that no receiver of its activity stays registered
	public static void close() {
		controller.pause().stop().destroy();
	}

	// the user presses a button ("positive", "negative" or "neutral") of the alert dialog the activity shows
	public static void pressDialogButton(String which) {
		int button = "negative".equals(which) ? DialogInterface.BUTTON_NEGATIVE
				: "neutral".equals(which) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
		for (Fragment f : ((FragmentActivity) current).getSupportFragmentManager().getFragments()) {
			// Only AlertDialogs held by a DialogFragment are found. A dialog that the activity
			// shows on its own is never pressed.
			Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				if (followScreens) {
					System.out.println("device: dialog \"" + ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText()
							+ "\", pressed " + ((AlertDialog) dialog).getButton(button).getText());
				}
				((AlertDialog) dialog).getButton(button).performClick();
			}
		}
	}

	// the device's accelerometer or magnetometer: present from now on, and sends the reading if one is given
	public static void sensorReading(String name, JSONArray values) {
		SensorManager sm = (SensorManager) application().getSystemService(Context.SENSOR_SERVICE);
		// Any name other than "magnetometer" gives the accelerometer.
		int type = "magnetometer".equals(name) ? Sensor.TYPE_MAGNETIC_FIELD : Sensor.TYPE_ACCELEROMETER;
		ShadowSensorManager shadow = shadowOf(sm);
		Sensor sensor = sm.getDefaultSensor(type);
		if (sensor == null) {
			shadow.addSensor(sensor = ShadowSensor.newInstance(type));
		}
		if (values != null) {
			float[] v = new float[values.length()];
			for (int i = 0; i < v.length; i++) {
				v[i] = (float) values.optDouble(i);
			}
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(v)
					.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
		}
	}

	// a location fix, from every provider
	public static void locationFix(double latitude, double longitude, double altitude) {
		LocationManager lm = (LocationManager) application().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(lm);
		for (String provider : lm.getAllProviders()) {
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setAltitude(altitude);
			// Every provider reports the same fix with a fixed 10 m accuracy, where each of a
			// device's providers reports its own.
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadow.simulateLocation(provider, fix);
		}
	}

	// the camera, picker or recorder app that the app started answers: with the file
	// (written to the app's EXTRA_OUTPUT, or else saved to the MediaStore and handed back), or cancelled (null)
	public static void activityResult(Activity activity, File file) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent data = null;
		try {
			if (file != null) {
				Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				data = new Intent();
				if (output == null) {
					String type = started.intent.getType();
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
					values.put(MediaStore.MediaColumns.MIME_TYPE, type == null ? "audio/*" : type);
					output = application().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
					data.setData(output);
				}
				try (OutputStream out = application().getContentResolver().openOutputStream(output)) {
					Files.copy(file.toPath(), out);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(activity).receiveResult(started.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	// the media information of a file to play (its URL resolved against the page as the app does)
	public static void mediaInfo(Activity activity, String url, int duration) {
		AppWebView webView = webView(activity);
		WebContents contents = webView.getWebContents();
		Uri uri = contents.resolveUri(activity, webView, url);
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), info);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.getPath()), info);
		// a file opened through its descriptor does not name its file: it plays with the last file's information
		ShadowMediaPlayer.setMediaInfoProvider(source -> ReflectionHelpers.<String>getField(source, "dataSource")
				.startsWith(java.io.FileDescriptor.class.getName()) ? info : null);
	}

	// the app's CaptureOverlay, started for a result: the system gives its preview surface the view's size,
	// the user presses the shutter and the camera takes the given picture (null: the user presses BACK); its result goes back to the app
	public static void overlayCapture(Activity activity, File picture) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Activity overlay;
		try {
			overlay = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
					.asSubclass(Activity.class), started.intent).setup().get();
			if (picture == null) {
				act(overlay, new JSONObject().put("key", "BACK"));
			} else {
				camera.CameraSensor.picture = Files.readAllBytes(picture.toPath());
				android.view.SurfaceView surface = find(overlay.getWindow().getDecorView(), android.view.SurfaceView.class);
				shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
				act(overlay, new JSONObject().put("click", "imageShutter"));
				idleUntil(overlay::isFinishing, 10000);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(activity).receiveResult(started.intent, shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
	}
}
