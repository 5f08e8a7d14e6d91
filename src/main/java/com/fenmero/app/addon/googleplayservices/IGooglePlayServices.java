/*
 * Addon contract, named by NAME, for checking that the Play Services platform is present, updating
 * the security provider and showing its error dialog.
 */
package com.fenmero.app.addon.googleplayservices;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for the Google Play Services addon.
 */
public interface IGooglePlayServices extends IFenmeroAddon {

    public static final String NAME = "googlePlayService";

    public boolean isGooglePlayServicesAvailable(Context context);

    /**
     * Results come back through the listener's installed, failed or not-available callbacks.
     */
    public void createSecurityProviderUpdater(Context context, SecurityProviderUpdaterListener listener);

    /**
     * Shows the dialog for errorCode under dialogId; the listener is told if it is cancelled.
     */
    public void showGoogleApiAvailabilityErrorFragment(
            Activity activity,
            int dialogId,
            int errorCode,
            DialogInterface.OnCancelListener listener);

}
