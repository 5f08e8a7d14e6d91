/*
 * Unchecked exception type that carries no message or cause.
 */
package com.fenmero.app.addon.firebase.analytics;

public class FirebaseAnalyticsNotInitialized extends RuntimeException {

    /**
     * Sets no message, so getMessage returns null.
     */
    public FirebaseAnalyticsNotInitialized() {
    }

}
