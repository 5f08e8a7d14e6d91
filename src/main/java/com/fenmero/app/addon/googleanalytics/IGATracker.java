/*
 * Tracker contract for recording events and screen views.
 */
package com.fenmero.app.addon.googleanalytics;

public interface IGATracker {

    /**
     * An event is a category, action and label plus a numeric value.
     */
    public void trackEvent(String category,
            String action,
            String label,
            long value);

    public void trackView(String screenName);

}
