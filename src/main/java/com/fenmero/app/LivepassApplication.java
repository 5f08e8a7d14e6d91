/*
 * Empty subclass of the Android Application class, extended by BaseApplication.
 */
package com.fenmero.app;

public class LivepassApplication extends android.app.Application {

}
