/*
 * Contract for running biometric authentication with a Cipher and reporting the outcome through an
 * AuthenticatorListener, plus two capability checks. The constants give error and acquisition
 * codes as plain ints.
 */
package com.fenmero.app.addon.biometrics;

import android.content.Context;

import javax.crypto.Cipher;

public interface IAuthenticator {

    /**
     * Error and acquired codes reuse values: ERROR_TIMEOUT and ACQUIRED_IMAGER_DIRTY are both 3,
     * so a code can only be read correctly when you know which set it came from.
     */
    int BIOMETRIC_ERROR_CANCELED = 5;
    int BIOMETRIC_ERROR_HW_NOT_PRESENT = 12;
    int BIOMETRIC_ERROR_HW_UNAVAILABLE = 1;
    int BIOMETRIC_ERROR_LOCKOUT = 7;
    int BIOMETRIC_ERROR_LOCKOUT_PERMANENT = 9;
    int BIOMETRIC_ERROR_NO_BIOMETRICS = 11;
    int BIOMETRIC_ERROR_NO_SPACE = 4;
    int BIOMETRIC_ERROR_TIMEOUT = 3;
    int BIOMETRIC_ERROR_UNABLE_TO_PROCESS = 2;
    int BIOMETRIC_ERROR_USER_CANCELED = 10;
    int BIOMETRIC_ERROR_VENDOR = 8;
    int BIOMETRIC_ACQUIRED_GOOD = 0;
    int BIOMETRIC_ACQUIRED_IMAGER_DIRTY = 3;
    int BIOMETRIC_ACQUIRED_INSUFFICIENT = 2;
    int BIOMETRIC_ACQUIRED_PARTIAL = 1;
    int BIOMETRIC_ACQUIRED_TOO_FAST = 5;
    int BIOMETRIC_ACQUIRED_TOO_SLOW = 4;
    /**
     * The result reaches the caller only through the listener, never as a return value.
     */
    void authenticate(Context context,
                      Cipher cipher,
                      String reason,
                      String cancel,
                      String fallback,
                      String pin,
                      AuthenticatorListener listener);
    boolean isHardwareDetected(Context context);
    boolean hasEnrolledFingerprints(Context context);
}
