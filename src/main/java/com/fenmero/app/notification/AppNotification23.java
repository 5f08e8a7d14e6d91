package com.fenmero.app.notification;

/**
 * Notification used below API level 26.
 */
class AppNotification23 extends AppNotification21 {


}
