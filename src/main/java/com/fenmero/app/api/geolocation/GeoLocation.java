/*
 * Exposes getCurrentPosition, watchPosition and clearWatch as methods registered by name through
 * ApiBase. It parses each call's arguments into RequestData and hands them to GeoLocationManager.
 * The manager reports back through sendPosition, sendWatchPosition and sendError, which turn
 * CoordinateData into maps and resolve or reject the caller's transaction or fire an
 * onWatchPosition event. Pause and resume are passed on so the manager can drop and restore its
 * location updates and timers.
 */
package com.fenmero.app.api.geolocation;

import android.Manifest;
import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

public class GeoLocation extends ApiBase implements GeoLocationManager.GeoLocationListener {

    /**
     * Interval in milliseconds for location updates, used when a caller gives no positive
     * frequency.
     */
    public static final long DEFAULT_FREQUENCY = 10000;
    public static final boolean DEFAULT_ENABLE_HIGH_ACCURACY = false;

    private final GeoLocationManager manager;

    /**
     * Parsed, defaulted request options; watchId is only meaningful for watch and clear calls.
     */
    private static class RequestData {
        long timeout;
        long maximumAge;
        long frequency;
        boolean enableHighAccuracy;
        String watchId;
    }

    public GeoLocation(final Context context) {
        super(context);

        // Each handler returns true right away; the answer comes later through the send methods.
        registerMethod("getCurrentPosition", (callbackId, args) -> getCurrentPosition(callbackId, args));
        registerMethod("watchPosition", (callbackId, args) -> watchPosition(callbackId, args));
        registerMethod("clearWatch", (callbackId, args) -> clearWatch(callbackId, args));

        // The manager gets this object as owner so it can call the send methods below.
        manager = new GeoLocationManager(context, this);
    }

    private boolean getCurrentPosition(final String callbackId, final JSONObject args) {
        RequestData data = parseRequestData(args);
        manager.getCurrentPosition(callbackId, data.frequency, data.timeout, data.maximumAge, data.enableHighAccuracy);
        return true;
    }

    private boolean watchPosition(final String callbackId, final JSONObject args) {
        RequestData data = parseRequestData(args);
        manager.watchPosition(callbackId, data.watchId, data.frequency, data.timeout, data.maximumAge, data.enableHighAccuracy);
        return true;
    }

    private boolean clearWatch(final String callbackId, final JSONObject args) {
        RequestData data = parseRequestData(args);
        // Only the watch id matters here; callbackId is unused and no reply is sent.
        manager.clearWatch(data.watchId);
        return true;
    }

    @Override
    protected final void onPause() {
        super.onPause();
        manager.pause();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        manager.resume();
    }

    @Override
    protected final String[] getDefaultPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }

    public final void sendError(final String callbackId, final String text, final String code) {
        // The error reaches the caller as an object with code and message fields.
        HashMap result = new HashMap();
        result.put("code", code);
        result.put("message", text);
        rejectTransactionWithResult(callbackId, result);
    }

    public final void sendPosition(final String callbackId, final GeoLocationManager.CoordinateData data) {
        // One-shot results carry no id, since the transaction already identifies them.
        resolveTransactionWithResult(callbackId, buildPositionResult(null, data));
    }

    public final void sendWatchPosition(final String watchId, final GeoLocationManager.CoordinateData data) {
        // Watch results go out as an event rather than a transaction reply, with the watch id
        // under "id".
        fireEventWithData("onWatchPosition", buildPositionResult(watchId, data));
    }

    private static HashMap buildPositionResult(final String watchId, final GeoLocationManager.CoordinateData data) {
        HashMap result = new HashMap();
        if (watchId != null) result.put("id", watchId);

        // With null data the result holds only the id, if any, with no coords or timestamp.
        if (data != null) {
            HashMap coords = new HashMap();
            coords.put("latitude", data.latitude);
            coords.put("longitude", data.longitude);
            coords.put("altitude", data.altitude);
            // Horizontal accuracy is published under the key "distance".
            coords.put("distance", data.accuracy);
            coords.put("altitudeAccuracy", data.altitudeAccuracy);
            coords.put("heading", data.heading);
            coords.put("speed", data.speed);

            result.put("coords", coords);
            result.put("timestamp", data.time);
        }
        return result;
    }

    private static RequestData parseRequestData(final JSONObject args) {
        RequestData data = new RequestData();
        // With no watchId key this is the empty string from org.json, not null.
        data.watchId = args.optString("watchId");
        // Zero or negative values fall back to defaults, e.g. timeout -5 or 0 becomes 60000 ms.
        data.timeout = 60000L;
        long timeout = args.optLong("timeout", 60000L);
        if (timeout > 0) data.timeout = timeout;

        // A maximumAge of 0 means the cached position is never used.
        data.maximumAge = 0L;
        long maximumAge = args.optLong("maximumAge", 0L);
        if (maximumAge > 0) data.maximumAge = maximumAge;

        data.frequency = DEFAULT_FREQUENCY;
        long freq = args.optLong("frequency", DEFAULT_FREQUENCY);
        if (freq > 0) data.frequency = freq;

        data.enableHighAccuracy = args.optBoolean("enableHighAccuracy", DEFAULT_ENABLE_HIGH_ACCURACY);

        return data;
    }
}
