/*
 * Receives both device-boot broadcasts and the alarms armed by LocalNotificationUtil. On boot it
 * re-arms every stored alert whose next time is still ahead, because AlarmManager alarms do not
 * survive a reboot. On an alarm it posts a notification that opens the app's launch activity with
 * the alert's uri. It then prunes the stored list and re-arms repeating alerts.
 */
package com.fenmero.app.api.localnotification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenmero.app.notification.BaseAppNotification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The boot path re-arms alerts only; it never shows a notification or rewrites storage.
		if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
			JSONArray alerts = LocalNotificationUtil.loadAlerts(context);
			for (int i = 0, len = alerts.length(); i < len; i++) {
				JSONObject alert = alerts.optJSONObject(i);
				int alertId = alert.optInt("alertId", 0);
				String alertBody = alert.optString("alertBody", "");
				String uri = alert.optString("uri", "");
				int fireDate = alert.optInt("fireDate", 0);

				LocalNotificationUtil.cancelAlarm(context, alertId);
				// The 1000L makes the multiplication long, avoiding int overflow. Past one-shot
				// alerts are not re-armed but remain stored.
				long fireDateInMs = fireDate * 1000L;
				String repeatInterval = alert.optString("repeatInterval", null);
				if (repeatInterval != null && !repeatInterval.isEmpty()) {
					fireDateInMs = LocalNotificationUtil.nextFireTime(repeatInterval, fireDate) * 1000;
				}
				if (fireDateInMs > System.currentTimeMillis()) {
					LocalNotificationUtil.scheduleAlarm(context, alertId, alertBody, uri, fireDateInMs);
				}
			}
			return;
		}

		// This is the alarm path; the extras come from scheduleAlarm's intent.
		int alertId = intent.getIntExtra("alertId", 0);
		String alertBody = intent.getStringExtra("alertBody");
		String uri = intent.getStringExtra("uri");

    	try {
			// The intent targets the app's launch activity with CLEAR_TOP and passes
			// "start_param", "url" and "alertId" on to it.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Intent activityIntent = new Intent();
			activityIntent.setComponent(launchIntent.getComponent());
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.putExtra("start_param", "FromNotification");
			activityIntent.putExtra("url", uri);
			activityIntent.putExtra("alertId", alertId);

			PendingIntent notificationIntent;
			// Using alertId as the request code gives each alert its own PendingIntent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				notificationIntent = PendingIntent.getActivity(context, alertId, activityIntent,
                    PendingIntent.FLAG_MUTABLE);
			} else {
				notificationIntent = PendingIntent.getActivity(context, alertId, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
    		String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    		
    		// Any exception while building or posting the notification is swallowed, so the
    		// storage update below still runs.
    		BaseAppNotification.getInstance().showNotification(
    				context, notificationIntent, appName, alertBody, 
    				System.currentTimeMillis(), (int)(System.currentTimeMillis()/1000L));
    	} catch (Exception e) {}
    	
    	// An alert is kept if it is repeating and has a positive next time, or if it is a
    	// different alert whose fireDate is still ahead. For example, with now=2000, firing id 5
    	// (fireDate 1500, no repeat) drops it, while id 6 (fireDate 3000) stays.
    	ArrayList<JSONObject> newAlerts = new ArrayList<JSONObject>();
    	JSONArray alerts = LocalNotificationUtil.loadAlerts(context);
		for (int i = 0, len = alerts.length(); i < len; i++) {
			JSONObject alert = alerts.optJSONObject(i);
			int storedAlertId = alert.optInt("alertId", 0);
			int fireDate = alert.optInt("fireDate", 0);
			String repeatInterval = alert.optString("repeatInterval", null);
			boolean shouldAdd = false;
			if ((repeatInterval != null && !repeatInterval.isEmpty())) {
				// Every repeating entry is re-armed here, not just the one that fired. An unknown
				// interval yields 0, so it is not re-armed or kept through this branch.
				long next = LocalNotificationUtil.nextFireTime(repeatInterval, fireDate) * 1000;
				if (next > 0) {
					LocalNotificationUtil.scheduleAlarm(context, storedAlertId, alert.optString("alertBody", ""),
							alert.optString("uri", null), next);
					shouldAdd = true;
				}
			}
			int now = (int) (System.currentTimeMillis() / 1000L);
			if ((alertId != storedAlertId && fireDate > now) || shouldAdd) {
				newAlerts.add(alert);
			}
		}
		
		JSONArray newAlertsArr = new JSONArray();
		for(JSONObject obj : newAlerts) {
			newAlertsArr.put(obj);
		}
		LocalNotificationUtil.saveAlerts(context, newAlertsArr);
	}
}
