package com.fenmero.app.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Notification builder setup that extends the base one.
 */
class AppNotification21 extends AppNotification19 {
    /**
     * Creates a builder from the base setup and adds vibration and further options.
     */
    @Override
    protected NotificationCompat.Builder createBuilder(final Context context, final String title){
        final NotificationCompat.Builder builder = super.createBuilder(context, title);
        // A one-element pattern holds only the initial 0 ms delay, with no vibrate period after
        // it.
        builder.setVibrate(new long[]{0});
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // No full-screen intent is set here.
        builder.setFullScreenIntent(null, false);
        return builder;
    }
}
