package com.fenmero.app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.fenmero.app.IFenmeroApplication;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The {@code BaseAppNotification} is singleton which provides utility methods like showing notifications.
 */
public final class BaseAppNotification {
	/**
	 * Key in GCM Bundle of 'message' id corresponding to the notification message text.
	 */
	public static final String GCM_BUNDLE_KEY_MESSAGE = "message";

	/**
	 * Key in GCM Bundle of the URI string of the notification.
	 */
	public static final String GCM_BUNDLE_KEY_URI = "uri";

	/**
	 * An action for broadcast intent that is sent when a notification intent is handled.
	 */
	public static final String INTENT_ACTION_OPEN_NOTIFICATION = "ACTION_OPEN_NOTIFICATION";

	/**
	 * Id of extra that contains GCM bundle that corresponds to the opened notification.
	 */
	public static final String INTENT_EXTRA_BUNDLE_NOTIFICATION_EXTRAS = "NOTIFICATION_EXTRAS";

	/**
	 * Chosen once per instance from the API level at construction time.
	 */
	private final AppNotification19 builder;

	BaseAppNotification() {
		builder = AppNotificationFactory.create();
	}

	/**
	 * The instance is created on the first getInstance call, and class initialisation makes that
	 * thread-safe.
	 */
	private static final class InstanceHolder {
		static final BaseAppNotification instance = new BaseAppNotification();
	}

	/**
	 * @return {@code BaseAppNotification} instance.
	 */
	public static BaseAppNotification getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Checks if intent is a notification intent and fires broadcast intent with {@code INTENT_ACTION_OPEN_NOTIFICATION}
	 * action and {@code INTENT_EXTRA_BUNDLE_NOTIFICATION_EXTRAS} extra.
	 * 
	 * @param launchIntent
	 *            Intent that launched or resumed the activity.
	 * @param context
	 *            Application context.
	 */
	public void handleNotificationIntent(final Context context, final Intent launchIntent) {
		// Only intents carrying exactly this action are forwarded; any other intent, or null, is
		// ignored.
		if (launchIntent == null || !"com.fenmero.app.action.NOTIFICATION".equals(launchIntent.getAction())) {
			return;
		}
		final Bundle extras = launchIntent.getBundleExtra(INTENT_EXTRA_BUNDLE_NOTIFICATION_EXTRAS);
		// An intent without the extras bundle sends no broadcast.
		if (extras == null) {
			return;
		}
		// The broadcast reaches only receivers registered in this process with
		// LocalBroadcastManager.
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		final Intent openIntent = new Intent(INTENT_ACTION_OPEN_NOTIFICATION);
		openIntent.putExtra(INTENT_EXTRA_BUNDLE_NOTIFICATION_EXTRAS, extras);
		broadcastManager.sendBroadcast(openIntent);
	}
	
	/**
	 * Displays notification in Android notification bar. The large icon is
	 * {@link com.fenmero.app.IFenmeroApplication#getLauncherIconResId()}; the small icon is
	 * {@link com.fenmero.app.IFenmeroApplication#getStatusBarIconResId()}, or the app
	 * icon when that is not set. Nothing is shown when the app icon is not set.
	 * 
	 * @param context
	 *            Application context.
	 * @param contentIntent
	 *            Intent that is sent once user clicks on
	 *            notification.
	 * @param title
	 *            Title of the new notification.
	 * @param message
	 *            Message of the new notification.
	 * @param timePostedMillis
	 *            Time posted in milliseconds.
	 * @param notificationId
	 *            ID of the new notification.
	 */
	public synchronized void showNotification(final Context context, final PendingIntent contentIntent,
                                                  final String title, final String message, final long timePostedMillis,
                                                  final int notificationId) {
    // Throws ClassCastException when the application does not implement IFenmeroApplication.
    final IFenmeroApplication app = (IFenmeroApplication) context.getApplicationContext();
    final int notificationIcon = app.getStatusBarIconResId();
    final int appIcon = app.getLauncherIconResId();
    // A resource id of zero or less means no app icon, so nothing is shown.
    if (appIcon <= 0) {
      return;
    }
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null) {
      return;
    }
    // Null on API 26 and above when the notification service is unavailable.
    final NotificationCompat.Builder notificationBuilder = builder.createBuilder(context, title);
    if (notificationBuilder == null) {
      return;
    }
    if (contentIntent != null) {
      notificationBuilder.setContentIntent(contentIntent);
    }
    if (message != null) {
      notificationBuilder.setContentText(message);
    }
    // fall back to the app icon when no notification icon is set
    final int smallIcon = notificationIcon <= 0 ? appIcon : notificationIcon;
    final Resources resources = context.getResources();
    notificationBuilder.setSmallIcon(smallIcon);
    // The large icon is always the app icon, even when a separate status bar icon is set.
    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, appIcon));
    notificationBuilder.setWhen(timePostedMillis);
    // The notification is removed once the user taps it.
    notificationBuilder.setAutoCancel(true);
    // Posting again with the same notificationId replaces the earlier notification.
    notificationManager.notify(notificationId, notificationBuilder.build());
	}
}
