package com.fenmero.app.notification;

/**
 * Builds the various versions of notification
 */
abstract class AppNotification {

}
