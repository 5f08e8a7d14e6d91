// Stand-in for device parts and inputs that the security, contacts, Wi-Fi and local notification
// APIs meet (see Host): the AndroidKeyStore and Contacts providers Robolectric lacks (stubs/keystore,
// stubs/contacts), the Wi-Fi radio (Robolectric's WifiManager shadow), the alarm clock that fires
// alarms when their time comes, the user's tap on a notification, and the system's BOOT_COMPLETED.
// Page-file steps (Host.act): {"wifi":true|false,"ssid":…,"bssid":…,"scan":[ssid,…]}, {"alarm":true},
// {"tapNotification":true}, {"boot":true}. The alarm and the tap print what the device shows.
package host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static host.Host.application;
import static org.robolectric.Shadows.shadowOf;

public final class DeviceParts {
	private DeviceParts() {
	}

	// the device's AndroidKeyStore provider and Contacts provider, there before the app starts
	static void install() {
		keystore.AndroidKeyStoreProvider.install();
		Robolectric.setupContentProvider(contacts.ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	// the Wi-Fi radio: on or off, the network it is connected to, and the SSIDs its scan sees
	public static void setWifi(boolean enabled, String ssid, String bssid, JSONArray scan) {
		WifiManager wm = (WifiManager) application().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(enabled);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setBSSID(bssid);
		}
		shadowOf(wm).setConnectionInfo(info);
		List<ScanResult> results = new ArrayList<>();
		for (int i = 0; scan != null && i < scan.length(); i++) {
			results.add(ShadowScanResult.newInstance(scan.optString(i), "02:00:00:00:00:0" + i, "[WPA2-PSK-CCMP][ESS]", -50, 2412));
		}
		shadowOf(wm).setScanResults(results);
	}

	// the alarm clock: the next alarm's time has come; returns whether there was one
	public static boolean fireAlarm() {
		AlarmManager am = (AlarmManager) application().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("device: alarm of " + new Date(alarm.triggerAtTime) + " fired; " + describe(lastNotification())
				+ "; alarms set: " + shadowOf(am).getScheduledAlarms().size());
		return true;
	}

	// the user taps the last notification: its content intent comes to the running activity
	public static void tapNotification(Activity activity) {
		Notification notification = lastNotification();
		System.out.println("device: tap on " + describe(notification));
		try {
			notification.contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new RuntimeException(e);
		}
		Intent intent = shadowOf(application()).getNextStartedActivity();
		if (intent != null && activity.getComponentName().equals(intent.getComponent())) {
			ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the notification posted last (the one with the latest time), or null
	public static Notification lastNotification() {
		NotificationManager nm = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification last = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (last == null || n.when >= last.when) {
				last = n;
			}
		}
		return last;
	}

	static String describe(Notification n) {
		return n == null ? "no notification" : "notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
	}

	// the device has started: the system's BOOT_COMPLETED broadcast
	public static void boot() {
		application().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
