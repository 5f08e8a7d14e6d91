/*
 * Holds helpers used by both the API and the receiver: storing the alert list as a JSON string in
 * SharedPreferences, arming and cancelling alarms, and computing repeat times. An alarm is a
 * broadcast PendingIntent to LocalNotificationReceiver whose request code is the alertId. Because
 * PendingIntent matching ignores extras, cancelAlarm finds whatever scheduleAlarm created for that
 * id.
 */
package com.fenmero.app.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class LocalNotificationUtil {
	// returns next fire time in seconds.
	public static long nextFireTime(String repeatInterval, long fireDateSec) {
		long next = 0;
		switch (repeatInterval) {
			case "minute":
				// For fixed-length periods, fireDate's offset within the period, counted from the
				// epoch, is kept, and the first such instant strictly after now is returned. For
				// example, "minute" with fireDate 125 gives offset 5; with now=1000, 960+5=965 is
				// not after now, so the result is 1025.
				long uruu = fireDateSec % 60;
				long now = System.currentTimeMillis() / 1000L;
				next = now - (now % 60) + uruu;
				if (next <= now) {
					next += 60;
				}
				break;
			case "hour":
				uruu = fireDateSec % 3600;
				now = System.currentTimeMillis() / 1000L;
				next = now - (now % 3600) + uruu;
				if (next <= now) {
					next += 3600;
				}
				break;
			case "day":
				uruu = fireDateSec % 86400;
				now = System.currentTimeMillis() / 1000L;
				next = now - (now % 86400) + uruu;
				if (next <= now) {
					next += 86400;
				}
				break;
			case "week":
				uruu = fireDateSec % 604800;
				now = System.currentTimeMillis() / 1000L;
				next = now - (now % 604800) + uruu;
				if (next <= now) {
					next += 604800;
				}
				break;
			case "month":
				// Day of month, hour, minute and second are taken from fireDate in the default
				// time zone and applied to the current month. If that moment is not after now, the
				// same moment in the next month is used instead.
				now = System.currentTimeMillis() / 1000L;
				Date fireDate = new Date(fireDateSec * 1000);
				Calendar fireCalendar = Calendar.getInstance();
				fireCalendar.setTime(fireDate);
				Date nowDate = new Date();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(nowDate);
				int day = fireCalendar.get(Calendar.DATE);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				int hourOfDay = fireCalendar.get(Calendar.HOUR_OF_DAY);
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				int minute = fireCalendar.get(Calendar.MINUTE);
				calendar.set(Calendar.MINUTE, minute);
				int second = fireCalendar.get(Calendar.SECOND);
				calendar.set(Calendar.SECOND, second);
				next = calendar.getTime().getTime() / 1000L;
				if (next > now) {
					break;
				}
				int month = calendar.get(Calendar.MONTH);
				int year = calendar.get(Calendar.YEAR);
				month = month >= Calendar.DECEMBER
						? Calendar.JANUARY : ++month;
				// The year test reads the month from the calendar before it is changed, so
				// December rolls over to January of the following year.
				year = calendar.get(Calendar.MONTH) >= Calendar.DECEMBER
						? ++year : year;
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.YEAR, year);
				next = calendar.getTime().getTime() / 1000L;
				break;
		}

		return next;
	}

	/**
	 * A missing key reads as "[]" and unparsable content gives an empty array, so callers never
	 * receive null.
	 */
	public static JSONArray loadAlerts(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
		String jsonString = prefs.getString("local_notification", "[]");

		JSONArray alerts = null;
		if (jsonString != null && !jsonString.isEmpty()) {
			try {
				alerts = new JSONArray(jsonString);
			}
			catch (Exception e) {}
		}
		return alerts != null ? alerts : new JSONArray(); 
	}

	/**
	 * The intent matches scheduleAlarm's in component and request code. The null extras do not
	 * affect matching.
	 */
	public static void cancelAlarm(Context context, int alertId) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra("alertId", alertId);
		intent.putExtra("alertBody", (String)null);
		intent.putExtra("uri", (String)null);
		
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(context, alertId, intent,
                PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getBroadcast(context, alertId, intent, 0);
		}
		// Cancelling the PendingIntent itself discards it, so the next getBroadcast for this id
		// builds a fresh one with current extras.
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}

	/**
	 * fireInMs is wall-clock milliseconds; RTC_WAKEUP wakes the device to deliver the broadcast.
	 */
	public static void scheduleAlarm(Context context, int alertId, String alertBody, String uri, long fireInMs) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra("alertId", alertId);
		intent.putExtra("alertBody", alertBody);
		intent.putExtra("uri", uri);

		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(context, alertId, intent,
                PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getBroadcast(context, alertId, intent, 0);
		}
		alarmManager.set(AlarmManager.RTC_WAKEUP, fireInMs, pendingIntent);
	}
	
	/**
	 * A null or empty list is written as "[]". commit writes synchronously before returning.
	 */
	public static void saveAlerts(Context context, JSONArray alerts) {
		SharedPreferences prefs = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
		String jsonString;
		if (alerts != null && alerts.length() > 0) {
			jsonString = alerts.toString();
		} else {
			jsonString = "[]";
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("local_notification", jsonString);
		editor.commit();
	}
}
