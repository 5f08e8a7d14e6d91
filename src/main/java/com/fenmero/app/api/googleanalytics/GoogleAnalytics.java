/*
 * Forwards screen views and events from the bridge to a tracker supplied by the "googleanalytics"
 * addon. Both handlers first call ensureTracker, which builds the tracker lazily from
 * ContentsConfig and caches it in the tracker field. While tracking is disabled or misconfigured
 * the field stays null, creation is retried on every call, and each call rejects. Any exception,
 * including one from a null params object, also ends in rejection.
 */
package com.fenmero.app.api.googleanalytics;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.addon.core.AddonManager;
import com.fenmero.app.addon.core.IFenmeroAddon;
import com.fenmero.app.addon.googleanalytics.IGATracker;
import com.fenmero.app.addon.googleanalytics.IGoogleAnalytics;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.ContentsConfig;

import org.json.JSONObject;

public class GoogleAnalytics extends ApiBase {

    private IGATracker tracker = null;

    public GoogleAnalytics(Context context) {
        super(context);
        registerMethod("trackView", (transactionId, args)->sendView(transactionId, args));
        registerMethod("trackEvent", (transactionId, args)->sendEvent(transactionId, args));
    }

    private boolean sendView(String transaction, JSONObject params) {
        try {
            ensureTracker();
            if (this.tracker != null) {
                // An absent or empty "screen" rejects the call without tracking anything.
                String screen = params.optString("screen", null);

                if (!TextUtils.isEmpty(screen)) {
                    this.tracker.trackView(screen);
                    resolveTransaction(transaction);
                    return true;
                }
            }
        } catch (Exception ex) { }
        rejectTransaction(transaction);
        return true;
    }

    private boolean sendEvent(String transaction, JSONObject params) {
        try {
            ensureTracker();
            if (this.tracker != null) {
                String category = params.optString("category", null);
                String action = params.optString("action", null);
                String label = params.optString("label", null);
                // The -1 default makes a missing or negative "value" fail the check below, so such
                // events are rejected; 0 is accepted.
                long value = params.optLong("value", -1);

                if (!TextUtils.isEmpty(category) &&
                        !TextUtils.isEmpty(action) &&
                        !TextUtils.isEmpty(label) &&
                        0 <= value) {
                    this.tracker.trackEvent(category, action, label, value);
                    resolveTransaction(transaction);
                    return true;
                }
            }
        } catch (Exception ex) { }
        rejectTransaction(transaction);
        return true;
    }

    private void ensureTracker() {
        if (this.tracker != null) {
            return;
        }
        ContentsConfig config = this.getConfig();
        if (config == null || !config.googleAnalyticsTracking) {
            return;
        }
        String trackingId = config.googleAnalyticsTrackingId;
        long dispatchPeriod = config.googleAnalyticsDispatchPeriod;
        if (!TextUtils.isEmpty(trackingId) &&
                0 <= (int)dispatchPeriod) {
            IFenmeroAddon addon = AddonManager.getSharedInstance().getAddon("googleanalytics");
            // If the addon is not registered or does not implement IGoogleAnalytics, the tracker
            // stays null and the calling handler rejects.
            if (addon instanceof IGoogleAnalytics) {
                this.tracker = ((IGoogleAnalytics) addon).createTracker(this.context, trackingId, (int)dispatchPeriod);
            }
        }
    }
}
