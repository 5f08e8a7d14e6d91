package com.fenmero.app.addon.googleplayservices;

import android.content.Intent;

/**
 * Listener for Security Provider Update.
 */
public interface SecurityProviderUpdaterListener {

    /**
     * Called when the given security provider was successfully installed.
     */
    public void onProviderInstalled(ISecurityProviderUpdater updater);

    /**
     * Called when updating the security failed for the given reason.
     */
    public void onProviderInstallFailed(ISecurityProviderUpdater updater, int errorCode, Intent recoveryIntent);

    /**
     * Called when the provider installer seems to be unavailable.
     */
    public void onProviderInstallerNotAvailable(ISecurityProviderUpdater updater);
}
