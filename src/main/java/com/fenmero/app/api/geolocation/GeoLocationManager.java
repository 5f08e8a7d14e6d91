/*
 * Keeps pending one-shot and watch position requests in two maps and one LocationManager
 * subscription whose interval and accuracy suit all of them. Each change to the requests calls
 * stopUpdates then startUpdates, so the subscription is rebuilt from the current maps or dropped
 * when both are empty. Each fix is copied into lastPosition, sent to every one-shot request (which
 * are then removed) and to every watch. Requests without a cached answer get a Timer that, on
 * expiry, moves to the main thread, reports TIMEOUT and removes the request. pause cancels timers
 * and updates; resume schedules them again.
 */
package com.fenmero.app.api.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GeoLocationManager {
    final GeoLocation owner;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Raw maps of WatchData: one-shots keyed by callbackId, watches keyed by watchId.
     */
    final HashMap oneShotRequests = new HashMap();
    final HashMap watchRequests = new HashMap();

    /**
     * One reused object; its time stays 0 until the first fix arrives.
     */
    private final CoordinateData lastPosition = new CoordinateData();
    /**
     * True while locationListener is registered; it keeps startUpdates from registering twice and
     * stopUpdates from removing nothing.
     */
    private boolean updating = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(final Location location) {
            // Order matters: deliverOneShotSuccess stops updates if it answered anything, so
            // startUpdates then registers again only if watches remain; if there were no
            // one-shots, updating is still true and startUpdates changes nothing.
            updatePosition(GeoLocationManager.this, location);
            deliverOneShotSuccess(GeoLocationManager.this);
            deliverWatchSuccess(GeoLocationManager.this);
            startUpdates();
        }
    };

    public static class CoordinateData {
        public double latitude;
        public double longitude;
        public double altitude;
        public float speed;
        public float heading;
        public float accuracy;
        public float altitudeAccuracy;
        public long time;
    }

    enum Error {
        UNKNOWN_ERROR("UNKNOWN_ERROR"),
        POSITION_UNAVAILABLE("POSITION_UNAVAILABLE"),
        PERMISSION_DENIED("PERMISSION_DENIED"),
        TIMEOUT("TIMEOUT");

        private final String message;

        Error(String msg) {
            this.message = msg;
        }

        final String getMessage() {
            return message;
        }
    }

    /**
     * Has no methods; GeoLocation implements it.
     */
    public interface GeoLocationListener {
    }

    /**
     * timer is non-null while a timeout is pending; fromCache becomes true once the request has
     * had a position and blocks any further timeout.
     */
    static class WatchData {
        Timer timer;
        String callbackId;
        String watchId;
        long frequency;
        boolean fromCache;
        long timeout;
        boolean enableHighAccuracy;
    }

    // Reports a timeout for a request that received no position in time.
    static class WatchTask extends TimerTask {
        final GeoLocationManager manager;
        private final WatchData data;

        WatchTask(GeoLocationManager manager, WatchData data) {
            this.manager = manager;
            this.data = data;
        }

        @Override
        public final void run() {
            // the requests are the main thread's: the timeout is handled there, if still pending
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Timer runs on its own thread, so the same task is posted to the main looper and
                // the second run passes this check.
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }
            // A null timer means the request was answered or cancelled before this ran, so nothing
            // is reported.
            if (data.timer == null) return;
            cancelTimer(data);
            manager.owner.sendError(data.callbackId, "", Error.TIMEOUT.getMessage());

            // Only watches carry a watchId; one-shots leave it null.
            if (data.watchId != null) {
                manager.watchRequests.remove(data.watchId);
            } else {
                manager.oneShotRequests.remove(data.callbackId);
            }
            // The restart drops the removed request's interval and accuracy from the subscription.
            manager.stopUpdates();
            manager.startUpdates();
        }
    }

    final void startUpdates() {
        if (oneShotRequests.isEmpty() && watchRequests.isEmpty()) {
            stopUpdates();
            return;
        }

        try {
            // When already registered this does nothing, which is why callers call stopUpdates
            // first to apply new settings.
            if (!updating) {
                updating = true;

                int finePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarsePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both permissions missing fails and clears every pending request.
                if (finePermission != PackageManager.PERMISSION_GRANTED && coarsePermission != PackageManager.PERMISSION_GRANTED) {
                    updating = false;
                    notifyAllErrors("", Error.PERMISSION_DENIED.getMessage());
                    return;
                }

                // Only the GPS provider is checked, although Criteria picks the provider used
                // below.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    updating = false;
                    notifyAllErrors("", Error.POSITION_UNAVAILABLE.getMessage());
                    return;
                }

                // The interval is the smallest requested frequency but never above the default,
                // e.g. requests of 30000 and 5000 give 5000, while 30000 alone gives 10000.
                long freq = GeoLocation.DEFAULT_FREQUENCY;
                boolean highAccuracy = false;
                Iterator itr = oneShotRequests.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    WatchData watch = (WatchData) entry.getValue();
                    if (freq > watch.frequency) {
                        freq = watch.frequency;
                    }
                    // One high-accuracy request is enough to use fine accuracy and high power for
                    // all of them.
                    if (watch.enableHighAccuracy) {
                        highAccuracy = true;
                    }
                }

                itr = watchRequests.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    WatchData watch = (WatchData) entry.getValue();
                    if (freq > watch.frequency) {
                        freq = watch.frequency;
                    }
                    if (watch.enableHighAccuracy) {
                        highAccuracy = true;
                    }
                }

                Criteria criteria = new Criteria();
                if (highAccuracy) {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setPowerRequirement(Criteria.POWER_HIGH);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                }
                criteria.setSpeedRequired(true);
                criteria.setBearingRequired(true);
                criteria.setAltitudeRequired(true);
                criteria.setCostAllowed(true);

                // Minimum distance 0, so updates are limited only by time; callbacks arrive on the
                // main looper.
                locationManager.requestLocationUpdates(freq, 0, criteria, locationListener, Looper.getMainLooper());
            }
        } catch (Exception e) {
            // Any failure while registering rejects all requests and drops the subscription.
            notifyAllErrors("", Error.UNKNOWN_ERROR.getMessage());
            stopUpdates();
        }
    }

    private void notifyAllErrors(final String text, final String message) {
        // Each request's timer is cancelled before its rejection, so no TIMEOUT follows; both maps
        // are emptied afterward.
        for (HashMap.Entry<String, WatchData> entry : (Set<HashMap.Entry<String, WatchData>>) oneShotRequests.entrySet()) {
            cancelTimer(entry.getValue());
            owner.sendError(entry.getValue().callbackId, text, message);
        }

        for (HashMap.Entry<String, WatchData> entry : (Set<HashMap.Entry<String, WatchData>>) watchRequests.entrySet()) {
            cancelTimer(entry.getValue());
            owner.sendError(entry.getValue().callbackId, text, message);
        }

        oneShotRequests.clear();
        watchRequests.clear();
    }

    /**
     * Requests stay in the maps so resume can restart them.
     */
    public final void pause() {
        for (HashMap.Entry<String, WatchData> entry : (Set<HashMap.Entry<String, WatchData>>) oneShotRequests.entrySet()) {
            cancelTimer(entry.getValue());
        }

        for (HashMap.Entry<String, WatchData> entry : (Set<HashMap.Entry<String, WatchData>>) watchRequests.entrySet()) {
            cancelTimer(entry.getValue());
        }

        stopUpdates();
    }

    /**
     * Timeouts restart at their full length; watches that have already had a position get no new
     * timer.
     */
    public final void resume() {
        for (HashMap.Entry<String, WatchData> entry : (Set<HashMap.Entry<String, WatchData>>) oneShotRequests.entrySet()) {
            scheduleTimeout(entry.getValue());
        }

        for (HashMap.Entry<String, WatchData> entry : (Set<HashMap.Entry<String, WatchData>>) watchRequests.entrySet()) {
            scheduleTimeout(entry.getValue());
        }

        startUpdates();
    }

    public final void clearWatch(final String watchId) {
        // A null or unknown watchId is ignored and nothing is reported.
        if (watchId != null && watchRequests.containsKey(watchId)) {
            WatchData watch = (WatchData) watchRequests.remove(watchId);
            cancelTimer(watch);
            stopUpdates();
            startUpdates();
        }
    }

    public final void getCurrentPosition(final String callbackId, final long frequency, final long timeout, final long maximumAge, final boolean enableHighAccuracy) {

        // Served from cache when the last fix is younger than maximumAge, e.g. maximumAge 5000 and
        // a fix 3000 ms old answer at once with no request stored.
        if (lastPosition != null && System.currentTimeMillis() - lastPosition.time < maximumAge) {
            owner.sendPosition(callbackId, lastPosition);
            return;
        }

        WatchData watch = new WatchData();
        watch.callbackId = callbackId;
        watch.frequency = frequency;
        watch.timeout = timeout;
        watch.enableHighAccuracy = enableHighAccuracy;
        // A repeated callbackId replaces the earlier entry in the map.
        oneShotRequests.put(callbackId, watch);

        scheduleTimeout(watch);
        stopUpdates();
        startUpdates();
    }

    public final void watchPosition(final String callbackId, final String watchId, final long frequency, final long timeout, final long maximumAge, final boolean enableHighAccuracy) {
        boolean sentFromCache = false;
        // A cached answer still registers the watch, marked fromCache so it gets no timeout.
        if (lastPosition != null && System.currentTimeMillis() - lastPosition.time < maximumAge) {
            owner.sendWatchPosition(watchId, lastPosition);
            sentFromCache = true;
        }

        WatchData watch = new WatchData();
        watch.callbackId = callbackId;
        watch.watchId = watchId;
        watch.frequency = frequency;
        watch.timeout = timeout;
        watch.enableHighAccuracy = enableHighAccuracy;
        watch.fromCache = sentFromCache;
        watchRequests.put(watchId, watch);

        if (!sentFromCache) {
            scheduleTimeout(watch);
        }

        stopUpdates();
        startUpdates();
    }

    final void stopUpdates() {
        try {
            // The flag is cleared before removing, and any exception from removeUpdates is
            // ignored.
            if (updating) {
                updating = false;
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception ignored) {
        }
    }

    public GeoLocationManager(final Context context, final GeoLocation owner) {
        Context applicationContext = context.getApplicationContext();
        this.context = context;
        // The location service comes from the application context; the given context is kept for
        // permission checks.
        this.locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        this.owner = owner;
    }

    private static void cancelTimer(WatchData watch) {
        if (watch.timer != null) {
            watch.timer.cancel();
            watch.timer = null;
        }
    }

    static void updatePosition(GeoLocationManager instance, final Location location) {
        instance.lastPosition.latitude = location.getLatitude();
        instance.lastPosition.longitude = location.getLongitude();
        instance.lastPosition.altitude = location.getAltitude();
        instance.lastPosition.accuracy = location.getAccuracy();
        // Vertical accuracy needs API 26; older versions reuse the horizontal accuracy.
        instance.lastPosition.altitudeAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : location.getAccuracy();
        instance.lastPosition.heading = location.getBearing();
        instance.lastPosition.speed = location.getSpeed();
        instance.lastPosition.time = location.getTime();
    }

    static void deliverOneShotSuccess(GeoLocationManager instance) {
        // All pending one-shots get the same fix, then the map is cleared and updates stop until
        // the listener restarts them.
        if (!instance.oneShotRequests.isEmpty()) {
            for (HashMap.Entry<String, WatchData> entry : (Set<HashMap.Entry<String, WatchData>>) instance.oneShotRequests.entrySet()) {
                instance.owner.sendPosition(entry.getKey(), instance.lastPosition);
                cancelTimer(entry.getValue());
            }

            instance.oneShotRequests.clear();
            instance.stopUpdates();
        }
    }

    static void deliverWatchSuccess(GeoLocationManager instance) {
        for (HashMap.Entry<String, WatchData> entry : (Set<HashMap.Entry<String, WatchData>>) instance.watchRequests.entrySet()) {
            instance.owner.sendWatchPosition(entry.getKey(), instance.lastPosition);
            cancelTimer(entry.getValue());
            // Watches stay registered; marking them fromCache means they never time out after
            // their first position, even across pause and resume.
            entry.getValue().fromCache = true;
        }
    }

    private void scheduleTimeout(final WatchData data) {
        // Each call starts a new Timer, and so a new thread, for a request that has no timer and
        // no cached answer.
        if (data.timer == null && !data.fromCache) {
            data.timer = new Timer();
            data.timer.schedule(new WatchTask(this, data), data.timeout);
        }
    }
}
