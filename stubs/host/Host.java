// Stand-in for the Android host: what the system does around the app, played under Robolectric.
// It launches the app as Android would (the Application from the manifest, then the
// MAIN/LAUNCHER activity from the package's launch intent), binds the app's service,
// and idles the main looper while the app's background work runs.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.ui.views.AppWebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
	private Host() {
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
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		bindServices();
		return Robolectric.buildActivity(cls, intent).setup();
	}

	// runs the main looper (and its clock) while background threads work, until the condition holds
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

	// the shown AppWebView of the activity, or null
	public static AppWebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView(), AppWebView.class);
	}

	public static String loadedUrl(Activity activity) {
		AppWebView webView = webView(activity);
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view) && view.isShown()) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
