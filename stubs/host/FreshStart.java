// Part of the host stand-in: each test starts the app as on a freshly booted device. Robolectric
// makes a new Application for each test, but the singletons of androidx and of the app outlive it:
// this forgets the receivers and callbacks that earlier tests' activities registered there.
package host;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.network.NetworkConnectivityManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class FreshStart implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		((List<?>) ReflectionHelpers.getField(NetworkConnectivityManager.getInstance(), "callbacks")).clear();
	}
}
