/*
 * Lifecycle contract that every addon implements: AddonManager calls onCreate at startup and
 * onDestroy at termination.
 */
package com.fenmero.app.addon.core;

import android.app.Application;

public interface IFenmeroAddon {
    void onCreate(Application application);
    void onDestroy(Application application);
}
