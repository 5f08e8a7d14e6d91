/*
 * Callback for an authentication attempt: success hands back a Cipher, and the other three methods
 * report an error or a cancellation.
 */
package com.fenmero.app.addon.biometrics;

import javax.crypto.Cipher;

public interface AuthenticatorListener {
    void onAuthenticationSucceeded(Cipher c);
    void onAuthenticationError(int errorCode, CharSequence errString);
    void onAuthenticationCancelled();
    void onCancelled();
}
