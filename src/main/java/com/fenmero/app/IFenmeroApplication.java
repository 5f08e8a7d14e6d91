/*
 * Contract for the app's application class: an initialization flag, launcher and status-bar icon
 * IDs, lifecycle listener registration and the splash timeout.
 */
package com.fenmero.app;

public interface IFenmeroApplication {

    public boolean isInitialized();

    public void setInitialized(boolean val);

    public int getLauncherIconResId();

    public int getStatusBarIconResId();

    public void removeLifecycleListener(ActivityLifecycleListener listener);

    public void addLifecycleListener(ActivityLifecycleListener listener);

    public long getSplashScreenTimeoutMsec();
}
