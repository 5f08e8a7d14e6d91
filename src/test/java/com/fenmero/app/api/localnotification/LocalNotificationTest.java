/*
 * Checks local notifications through the alarm service. schedule saves an alert and sets an
 * RTC_WAKEUP alarm at its fireDate, given in seconds. A fired alarm posts a notification titled
 * with the app label, and tapping it loads the alert's uri in the page. Repeating alerts are set
 * again after firing and after a boot, one-time alerts are dropped once fired, and cancel and
 * allCancel remove both the alarm and the saved alert. DeviceParts drives firing, boot and taps.
 */
package com.fenmero.app.api.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import host.DeviceParts;
import host.Host;
import host.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class LocalNotificationTest {
	private Activity a;
	/**
	 * The activity's alarm manager, whose Robolectric shadow lists the alarms currently set.
	 */
	private AlarmManager alarms;

	@Before
	public void start() throws Exception {
		a = Host.startWithPage();
		alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
	}

	Page.Call schedule(int alertId, long fireDate, String repeatInterval, String uri) throws Exception {
		// The body is "alert " plus the id, so each notification shows which alert fired. A null
		// uri or repeatInterval is put as null, which org.json treats as removing the key.
		JSONObject args = new JSONObject().put("alertId", alertId).put("alertBody", "alert " + alertId).put("fireDate", fireDate)
				.put("uri", uri).put("repeatInterval", repeatInterval);
		return Host.callApi(a, "fenmero.localnotification", "schedule", args, 10000);
	}

	void cancel(String method, JSONObject args) throws Exception {
		assertEquals("nativeResolve", Host.callApi(a, "fenmero.localnotification", method, args, 5000).name);
	}

	List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
		return shadowOf(alarms).getScheduledAlarms();
	}

	static long now() {
		// Seconds since the epoch, the unit fireDate uses; alarm trigger times are in
		// milliseconds, hence the * 1000 in the checks.
		return System.currentTimeMillis() / 1000L;
	}

	@Test
	public void scheduleFireAndTap() throws Exception {
		// The tap target is a sibling page of the one loaded, so loadedUrl changes only if the tap
		// opens it.
		String url = Host.loadedUrl(a).replace("index.html", "news.html");
		long fireDate = now() + 3600;
		assertEquals("nativeResolve", schedule(1, fireDate, null, url).name);
		assertEquals(1, scheduled().size());
		assertEquals(fireDate * 1000, scheduled().get(0).triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled().get(0).type);

		assertTrue(DeviceParts.fireAlarm());
		Notification n = DeviceParts.lastNotification();
		assertEquals(a.getApplicationInfo().loadLabel(a.getPackageManager()).toString(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("alert 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// a one-time alert is not scheduled again
		assertEquals(0, scheduled().size());

		DeviceParts.tapNotification(a);
		assertEquals(url, Host.loadedUrl(a));
	}

	@Test
	public void repeatIntervalAndFiredAfterItsTime() throws Exception {
		// a minutely alert first due an hour ago: next at its second within the coming minute, and again after it fires
		long first = now() - 3600 - 17;
		schedule(2, first, "minute", null);
		long trigger = scheduled().get(0).triggerAtTime;
		// The next trigger lies within the coming minute and keeps first's second of the minute.
		// For example, if first % 60 is 23, the trigger falls on the next instant whose second is
		// 23, so trigger % 60000 is 23000.
		assertTrue(trigger > now() * 1000 && trigger <= (now() + 60) * 1000);
		assertEquals(first % 60 * 1000, trigger % 60000);
		assertTrue(DeviceParts.fireAlarm());
		assertEquals("alert 2", DeviceParts.lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, scheduled().size());
		assertEquals(first % 60 * 1000, scheduled().get(0).triggerAtTime % 60000);
		// The repeating alert stays saved after firing.
		assertTrue(LocalNotificationUtil.loadAlerts(a).toString().contains("\"alertId\":2"));
		// the device restarts: BOOT_COMPLETED schedules the repeating alert again at its next time
		alarms.cancel(scheduled().get(0).operation);
		DeviceParts.boot();
		assertEquals(1, scheduled().size());
		assertEquals(first % 60 * 1000, scheduled().get(0).triggerAtTime % 60000);
		cancel("allCancel", new JSONObject());

		// a one-time alert whose time has passed still shows when its alarm fires, then it is gone
		schedule(3, now() - 30, "", null);
		assertTrue(DeviceParts.fireAlarm());
		assertEquals("alert 3", DeviceParts.lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(0, scheduled().size());
		assertEquals("[]", LocalNotificationUtil.loadAlerts(a).toString());
	}

	@Test
	public void cancelAllCancelAndBoot() throws Exception {
		long later = now() + 7200;
		schedule(4, now() + 3600, null, null);
		schedule(5, later, null, null);
		schedule(6, now() + 5400, null, null);
		assertEquals(3, scheduled().size());
		// cancel takes an alertId and removes only that alert's alarm, taking the count from 3 to
		// 2.
		cancel("cancel", new JSONObject().put("alertId", 4));
		assertEquals(2, scheduled().size());

		// the device restarts: its alarms are gone until BOOT_COMPLETED schedules the saved alerts again
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled()) {
			alarms.cancel(alarm.operation);
		}
		DeviceParts.boot();
		assertEquals(2, scheduled().size());
		// Index 1 must hold alert 5's alarm, at later seconds times 1000.
		assertEquals(later * 1000, scheduled().get(1).triggerAtTime);

		cancel("allCancel", new JSONObject());
		assertEquals(0, scheduled().size());
		assertEquals("[]", LocalNotificationUtil.loadAlerts(a).toString());
		assertNull(DeviceParts.lastNotification());
	}
}
