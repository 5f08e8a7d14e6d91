/*
 * Addon contract, named by NAME, whose only job is creating trackers.
 */
package com.fenmero.app.addon.googleanalytics;

import android.content.Context;

import com.fenmero.app.addon.core.IFenmeroAddon;

public interface IGoogleAnalytics extends IFenmeroAddon {

    public static final String NAME = "googleanalytics";

    /**
     * Each call yields a tracker bound to the given tracking id and dispatch period.
     */
    public IGATracker createTracker(Context context, String trackingId, int dispatchPeriod);

}
