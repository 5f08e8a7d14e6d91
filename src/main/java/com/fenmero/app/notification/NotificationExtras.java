/*
 * Declares an empty public abstract class with no fields or methods.
 */
package com.fenmero.app.notification;

public abstract class NotificationExtras {
}
