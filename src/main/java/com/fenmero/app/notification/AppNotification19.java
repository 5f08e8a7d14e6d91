package com.fenmero.app.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Base notification builder setup.
 */
class AppNotification19 extends AppNotification {
    /**
     * Creates a notification builder, setting the title when one is given.
     */
    protected NotificationCompat.Builder createBuilder(final Context context, final String title){
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // A null title leaves the notification without a title.
        if(title != null){
            builder.setContentTitle(title);
        }
        // Requests the system default sound, vibration and lights; subclasses change settings only
        // after this call.
        builder.setDefaults(Notification.DEFAULT_ALL);
        return builder;
    }
}
