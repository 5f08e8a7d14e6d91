/*
 * Sets the base activity's launch mode to LAUNCHER when constructed.
 */
package com.fenmero.app.ui.activities;

public final class LauncherActivity extends BaseAppActivity
{
    public LauncherActivity()
    {
        launchMode = BaseAppActivity.LaunchMode.LAUNCHER;
    }
}
