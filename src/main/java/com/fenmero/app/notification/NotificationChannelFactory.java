/*
 * Builds Android notification channels through one static method that passes its arguments through
 * unchanged.
 */
package com.fenmero.app.notification;

import android.app.NotificationChannel;

/**
 * Creates notification channels.
 */
public abstract class NotificationChannelFactory {

  /**
   * Returns the channel unregistered; AppNotification26 registers it with the notification
   * manager.
   */
  public static NotificationChannel createChannel(final String id, final CharSequence name, final int importance){
    return new NotificationChannel(id, name, importance);
  }
}
