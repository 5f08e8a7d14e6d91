/*
 * Callback that receives the app instance id requested through
 * IFirebaseAnalytics.getAppInstanceId.
 */
package com.fenmero.app.addon.firebase.analytics;

public interface FirebaseAnalyticsGetInstanceIdCallback {

    public void onFirebaseAnalyticsGetInstanceId(String appInstanceId);

}
