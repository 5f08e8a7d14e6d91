/*
 * Exposes accelerometer features as named methods registered through ApiBase, and turns manager
 * callbacks into results and events. The constructor registers five handlers and creates one
 * AccelerationManager and one ShakeManager, both reporting back to this instance. One-shot reads
 * use the callback id as the pending key and are answered through resolveTransactionWithResult,
 * while watch readings and shakes go out as fired events. onPause stops both managers' sensors and
 * timers, and onResume restarts them with their settings kept.
 */
package com.fenmero.app.api.accelerometer;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

public class Accelerometer extends ApiBase 
        implements AccelerationManager.AccelerationListener, ShakeManager.ShakeListener {
    private final AccelerationManager accelerationManager;
    private final ShakeManager shakeManager;

    public Accelerometer(Context context) {
        super(context);
        // Each name is bound to a private handler, and every handler shown returns true.
        registerMethod("getCurrentAcceleration", (callbackId, args) -> handleGetCurrentAcceleration(callbackId, args));
        registerMethod("watchAcceleration", (callbackId, args) -> handleWatchAcceleration(callbackId, args));
        registerMethod("clearWatch", (callbackId, args) -> handleClearWatch(callbackId, args));
        registerMethod("watchShake", (callbackId, args) -> handleWatchShake(callbackId, args));
        registerMethod("clearWatchShake", (callbackId, args) -> handleClearWatchShake(callbackId, args));

        accelerationManager = new AccelerationManager(context, this);
        shakeManager = new ShakeManager(context, this);
    }

    private boolean handleClearWatch(String id, JSONObject data) {
        // A missing watchId yields an empty string, which stopWatch then looks up like any other
        // id.
        String watchId = data.optString("watchId");
        accelerationManager.stopWatch(watchId);
        return true;
    }

    private boolean handleClearWatchShake(String id, JSONObject data) {
        // There is a single shared shake watch, so the request arguments are not consulted.
        shakeManager.stop();
        return true;
    }

    private boolean handleGetCurrentAcceleration(String id, JSONObject data) {
        // The callback id becomes the pending key, so two requests with the same id collapse into
        // one answer.
        accelerationManager.requestCurrent(id);
        return true;
    }

    private boolean handleWatchAcceleration(String id, JSONObject data) {
        String watchId = data.optString("watchId");
        // Defaults to 1000 ms when absent, and zero or negative values become 1000 too (for
        // example -5 becomes 1000), so startWatch's frequency check never rejects a value from
        // here.
        long frequency = data.optLong("frequency", 1000);
        if (frequency <= 0) {
            frequency = 1000;
        }
        accelerationManager.startWatch(watchId, frequency);
        return true;
    }

    private boolean handleWatchShake(String id, JSONObject data) {
        shakeManager.start();
        return true;
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // stop keeps the watch settings, so the onResume call can restart them.
        accelerationManager.stop();
        // pause leaves the enabled flag untouched, so resumeSensor re-registers only if shake
        // watching was started.
        shakeManager.pause();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        accelerationManager.resume();
        shakeManager.resumeSensor();
    }

    public final void notifyWatchShake() {
        fireEvent("onWatchShake");
    }

    /**
     * The event carries the watch id so receivers can tell watches apart; sendAcceleration omits
     * it because the transaction key already identifies the request.
     */
    public final void sendWatchAcceleration(String id, AccelerationManager.AccelerationData data) {
        HashMap map = new HashMap();
        map.put("id", id);
        map.put("x", data.x);
        map.put("y", data.y);
        map.put("z", data.z);
        map.put("timestamp", data.timestamp);
        fireEventWithData("onWatchAccelerometer", map);
    }

    public final void sendAcceleration(String key, AccelerationManager.AccelerationData data) {
        HashMap map = new HashMap();
        map.put("x", data.x);
        map.put("y", data.y);
        map.put("z", data.z);
        map.put("timestamp", data.timestamp);
        resolveTransactionWithResult(key, map);
    }
}
