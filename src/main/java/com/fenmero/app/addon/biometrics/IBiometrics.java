/*
 * Biometrics addon contract: it exposes an IAuthenticator and repeats its two hardware checks.
 * AddonManager.getAddon lowercases NAME before lookup.
 */
package com.fenmero.app.addon.biometrics;

import android.content.Context;

import com.fenmero.app.addon.core.IFenmeroAddon;

public interface IBiometrics extends IFenmeroAddon {
    public static final String NAME = "Biometrics";

    IAuthenticator getAuthenticator();
    boolean isHardwareDetected(Context context);
    boolean hasEnrolledFingerprints(Context context);
}
