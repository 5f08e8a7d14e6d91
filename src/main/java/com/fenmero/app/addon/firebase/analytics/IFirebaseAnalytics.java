/*
 * Contract for the analytics addon, published under the addon name in NAME. Callers hand it a
 * Context through initialize, then log events, set user properties, user id and current screen,
 * and control collection, session timeout and data reset.
 */
package com.fenmero.app.addon.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenmero.app.addon.core.IFenmeroAddon;

public interface IFirebaseAnalytics extends IFenmeroAddon {

    public static final String NAME = "firebaseanalytics";

    public void initialize(Context context);

    public void setAnalyticsCollectionEnabled(boolean enabled);

    /**
     * The id comes back through the callback instead of a return value.
     */
    public void getAppInstanceId(FirebaseAnalyticsGetInstanceIdCallback callback);

    public void logEvent(String name, Bundle params);

    public void setUserProperty(String propertyName, String propertyValue);

    public void setUserId(String userId);

    /**
     * Takes the showing Activity together with a screen name and an optional class name to report.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride);

    public void setSessionTimeoutDuration(long timeout);

    public void resetAnalyticsData();

}
