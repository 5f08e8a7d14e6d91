package com.fenmero.app.notification;

import android.os.Build;

/**
 * build specific notifications based on the os version
 */
final class AppNotificationFactory {

  /**
   * Returns the channel-based setup from API 26 on, otherwise the AppNotification23 setup.
   */
  static AppNotification19 create(){
    if (Build.VERSION.SDK_INT >= 26){
      return new AppNotification26();
    }else{
      return new AppNotification23();
    }
  }
}
