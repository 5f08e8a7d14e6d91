package com.fenmero.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Notification used from API level 26 on, where a notification channel is required.
 */
class AppNotification26 extends AppNotification23 {
  /**
   * Creates a builder bound to the app's notification channel, creating the channel if needed.
   * Returns null when the notification service is unavailable.
   */
  @Override
  final protected NotificationCompat.Builder createBuilder(final Context context, final String title){
    final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if(notificationManager == null) {
      // Callers must check for null; showNotification then shows nothing.
      return null;
    }

    // The channel name is the app label from the package manager.
    NotificationChannel channel = NotificationChannelFactory.createChannel(
      "fenmero_notification_channel",
      context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
      NotificationManager.IMPORTANCE_DEFAULT);

    channel.enableLights(true);
    channel.enableVibration(true);
    // The channel is registered only when its id is not the reserved default id "miscellaneous".
    if(!"miscellaneous".equals(channel.getId())) {
      notificationManager.createNotificationChannel(channel);
    }
    // The base setup runs after the channel exists, and the channel id is added last.
    NotificationCompat.Builder builder = super.createBuilder(context, title);
    builder.setChannelId(channel.getId());
    return builder;
  }
}
