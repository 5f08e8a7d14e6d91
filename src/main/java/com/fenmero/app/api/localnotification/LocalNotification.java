/*
 * Schedules and cancels local notifications on behalf of web requests. Each alert is a JSON object
 * in a persisted list kept by LocalNotificationUtil and is mirrored by an AlarmManager alarm that
 * uses the same alertId. Every method updates both the stored list and the alarms, then resolves
 * the transaction. Scheduling first removes any stored entry with the same id, so an id appears at
 * most once after a schedule.
 */
package com.fenmero.app.api.localnotification;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification extends ApiBase {
	/**
	 * These keys name both the request arguments and the fields of stored alerts;
	 * LocalNotificationReceiver reads the same strings as literals.
	 */
	public static final String PARAM_URI = "uri";
	public static final String PARAM_ALERT_ID = "alertId";
	public static final String PARAM_ALERT_BODY = "alertBody";
	public static final String PARAM_FIRE_DATE = "fireDate";
	public static final String PARAM_REPEAT_INTERVAL = "repeatInterval";

	public LocalNotification(Context context) {
		super(context);
		registerMethod("schedule", (transactionId, args) -> {
			return scheduleAlert(transactionId, args);
		});
		registerMethod("cancel", (transactionId, args) -> {
			return cancelAlert(transactionId, args);
		});
		registerMethod("allCancel", (transactionId, args) -> {
			return cancelAll(transactionId, args);
		});
	}

	/**
	 * The alarm is cancelled for every stored id, then saveAlerts(null) writes an empty list.
	 */
	private boolean cancelAll(final String transactionId, JSONObject args) {
		JSONArray alerts = LocalNotificationUtil.loadAlerts(context);
		int len = alerts.length();
		for (int i = 0; i < len; i++) {
			JSONObject alert = alerts.optJSONObject(i);
			int alertId = alert.optInt(PARAM_ALERT_ID, 0);
			LocalNotificationUtil.cancelAlarm(context, alertId);
		}
		LocalNotificationUtil.saveAlerts(context, null);
		resolveTransaction(transactionId);
		return true;
	}

	private boolean cancelAlert(final String transactionId, JSONObject args) {
		// A missing alertId defaults to 0, so the call then targets id 0.
		int alertId = args.optInt(PARAM_ALERT_ID, 0);
		LocalNotificationUtil.cancelAlarm(context, alertId);

		// The stored list is rebuilt without entries whose id matches, which removes all
		// duplicates.
		JSONArray newAlerts = new JSONArray();
		JSONArray alerts = LocalNotificationUtil.loadAlerts(context);
		int len = alerts.length();
		for (int i = 0; i < len; i++) {
			JSONObject alert = alerts.optJSONObject(i);
			if (alertId != alert.optInt(PARAM_ALERT_ID, 0))
				newAlerts.put(alert);
		}
		LocalNotificationUtil.saveAlerts(context, newAlerts);
		resolveTransaction(transactionId);
		return true;
	}

	private boolean scheduleAlert(final String transactionId, JSONObject args) {
		int alertId = args.optInt(PARAM_ALERT_ID, 0);
		String alertBody = args.optString(PARAM_ALERT_BODY, "");
		String uri = args.optString(PARAM_URI, null);
		String repeatInterval = args.optString(PARAM_REPEAT_INTERVAL, null);
		// fireDate is in seconds since the epoch; a missing or non-positive value becomes 1.
		long fireDateSec = args.optInt(PARAM_FIRE_DATE, 1);
		if (fireDateSec <= 0) {
			fireDateSec = 1;
		}

		// If the uri is not permitted for this operation, the transaction is rejected with
		// "WHITELIST_BLOCKED" and nothing is stored or armed.
		if (!isPermitted(uri, "fenmero.localnotification.schedule")) {
			rejectTransactionWithResult(transactionId, "WHITELIST_BLOCKED");
			return true;
		}

		// Dropping the old entry first makes re-scheduling an existing id a replacement rather
		// than a duplicate.
		JSONArray newAlerts = new JSONArray();
		JSONArray alerts = LocalNotificationUtil.loadAlerts(context);
		int len = alerts.length();
		for (int i = 0; i < len; i++) {
			JSONObject alert = alerts.optJSONObject(i);
			if (alertId != alert.optInt(PARAM_ALERT_ID, 0))
				newAlerts.put(alert);
		}
		LocalNotificationUtil.saveAlerts(context, newAlerts);

		JSONObject alert = new JSONObject();
		// Reloading after the save means the new alert is appended to the already filtered list.
		JSONArray storedAlerts = LocalNotificationUtil.loadAlerts(this.context);
		// JSONObject.put with a null value removes the key, so a null uri or repeatInterval is
		// simply absent from the stored object.
		try {
			alert.put(PARAM_ALERT_ID, alertId);
			alert.put(PARAM_ALERT_BODY, alertBody);
			alert.put(PARAM_URI, uri);
			alert.put(PARAM_FIRE_DATE, fireDateSec);
			alert.put(PARAM_REPEAT_INTERVAL, repeatInterval);
		} catch (JSONException e) {}

		storedAlerts.put(alert);
		LocalNotificationUtil.saveAlerts(this.context, storedAlerts);

		// Cancelling first also discards the old PendingIntent, so the new alarm carries the new
		// body and uri.
		LocalNotificationUtil.cancelAlarm(this.context, alertId);
		long fireInMs;
		// A one-shot alert fires at fireDate × 1000 ms; for example, 1000 s becomes 1,000,000 ms.
		// A repeating alert uses the next occurrence from nextFireTime instead.
		if (repeatInterval == null || repeatInterval.length() <= 0) {
			fireInMs = fireDateSec * 1000;
		} else {
			fireInMs = LocalNotificationUtil.nextFireTime(repeatInterval, fireDateSec) * 1000;
		}

		LocalNotificationUtil.scheduleAlarm(this.context, alertId, alertBody, uri, fireInMs);

		resolveTransaction(transactionId);
		return true;
	}

}
