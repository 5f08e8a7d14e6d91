/*
 * Owns the sensor and location subscriptions behind Compass, plus one shared CompassData that the
 * listeners write into. Pending one-shot requests in pendingIds and active watches keyed by id
 * drive refresh(). When both are empty, refresh stops everything. Otherwise it registers sensors
 * and location updates once and gives each watch without a timer a repeating Timer.
 * HeadingSensorListener updates compassData, flushes pendingIds through Compass.respondHeading and
 * calls refresh again. HeadingLocationListener supplies the GeomagneticField used for declination.
 */
package com.fenmero.app.api.compass;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;

public class CompassManager {

    final Compass compass;
    /**
     * Null until a location fix arrives and reset on each start, so until then true heading equals
     * magnetic heading.
     */
    GeomagneticField geomagneticField;

    /**
     * Shared and mutable: HeadingSensorListener writes it, while WatchTask on timer threads and
     * flushPending read it.
     */
    final CompassData compassData = new CompassData( );

    private final Sensor magnetometer;
    private final Sensor accelerometer;
    private final SensorManager sensorManager;
    private final LocationManager locationManager;

    private final Handler handler;
    private final SensorEventListener sensorListener;
    private final LocationListener locationListener;

    /**
     * True while the sensor and location listeners are registered; it prevents registering twice
     * or removing twice.
     */
    private boolean listening;
    private final HashSet pendingIds = new HashSet( );
    private final HashMap watches = new HashMap( );

    CompassManager(final Context context, final Compass compass) {
        listening = false;
        sensorListener = new HeadingSensorListener( this );
        // new Handler() binds to the constructing thread's Looper, and sensor events are delivered
        // on that thread.
        handler = new Handler( );
        locationListener = new HeadingLocationListener( this );

        final Context applicationContext = context.getApplicationContext( );
        sensorManager = (SensorManager) applicationContext.getSystemService( Context.SENSOR_SERVICE );
        locationManager = (LocationManager) applicationContext.getSystemService( Context.LOCATION_SERVICE );
        this.compass = compass;
        // With no SensorManager both sensors stay null, so isAvailable returns false and Compass
        // rejects calls before they reach refresh.
        if (sensorManager != null) {
            magnetometer = sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
            accelerometer = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
        } else {
            accelerometer = null;
            magnetometer = null;
        }
    }

    final void refresh() {
        if (
                pendingIds.isEmpty( ) &&
                watches.isEmpty( )) {
            stopSensors( );
            return;
        }

        try {
            // On a fresh start, -1 marks compassData as not yet measured; WatchTask checks for
            // this before sending.
            if (!listening) {
                listening = true;

                compassData.magneticHeading = -1;
                compassData.trueHeading = -1;
                compassData.headingAccuracy = -1;
                compassData.timestamp = -1;

                geomagneticField = null;

                // Both sensors share one listener at SENSOR_DELAY_UI rate. The location requests
                // below have a 5000 ms minimum interval, since only the declination depends on
                // position.
                sensorManager.registerListener(
                        sensorListener,
                        magnetometer,
                        SensorManager.SENSOR_DELAY_UI,
                        handler );

                sensorManager.registerListener(
                        sensorListener,
                        accelerometer,
                        SensorManager.SENSOR_DELAY_UI,
                        handler );

                // The only useful purpose of location manager here
                // is to get longitude and latitude
                // in order to get GeomagneticField object, which has getDeclination method
                locationManager.requestLocationUpdates(
                        5000,
                        0,
                        new Criteria( ),
                        locationListener,
                        Looper.getMainLooper( ) );
            }

            // Runs on every refresh, so watches added later still get timers while existing ones
            // are kept; frequency 1000 means a first run after 1 s, then every 1 s.
            for (final Object entry : watches.entrySet( )) {
                final WatchData wd =
                        (WatchData) ((Map.Entry) entry).getValue( );
                if (wd.timer == null) {
                    wd.timer = new Timer( );
                    wd.timer.schedule(
                            new WatchTask( this, wd.watchId ),
                            wd.frequency, wd.frequency );
                }
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Unregisters the listeners but keeps pendingIds and watches. Timers are cancelled and nulled
     * so that a later refresh recreates them.
     */
    private void stopSensors() {
        try {
            if (listening) {
                listening = false;
                // Stop sensors
                sensorManager.unregisterListener( sensorListener );
                // Stop location updates
                locationManager.removeUpdates( locationListener );
            }

            for (final Object entry : watches.entrySet( )) {
                final WatchData wd =
                        (WatchData) ((Map.Entry) entry).getValue( );
                if (wd.timer != null) {
                    wd.timer.cancel( );
                    wd.timer = null;
                }
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Requests stay queued across a pause; resume's refresh re-registers the listeners and
     * reschedules each watch from its stored frequency.
     */
    public final void pause() {
        stopSensors( );
    }

    public final void resume() {
        refresh( );
    }

    public final void startWatch(final String watchId, final long frequency) {
        if (watchId == null) return;
        if (frequency <= 0) return;
        // A duplicate id is ignored, so the first frequency wins; a null id or a non-positive
        // frequency also returns with no change.
        if (watches.containsKey( watchId )) return;

        final WatchData wd = new WatchData( );
        wd.watchId = watchId;
        wd.frequency = frequency;

        watches.put( watchId, wd );

        refresh( );
    }

    public final void stopWatch(final String watchId) {
        if (watchId == null) return;
        if (!watches.containsKey( watchId )) return;

        // The timer is cancelled here because refresh cancels timers only once every request is
        // gone.
        final WatchData wd = (WatchData) watches.remove( watchId );
        if (wd.timer != null) {
            wd.timer.cancel( );
            wd.timer = null;
        }

        refresh( );
    }

    public final void requestHeading(final String transactionId) {
        // A repeated transaction id is dropped, so each id gets one response.
        if (pendingIds.contains( transactionId )) return;

        pendingIds.add( transactionId );

        refresh( );
    }

    final boolean isAvailable() {
        return magnetometer != null &&
               accelerometer != null;
    }

    /**
     * Every pending id receives the same current reading, then the set is cleared. The refresh
     * that follows in the sensor listener can then stop the sensors if no watches remain.
     */
    static void flushPending(CompassManager compassManager) {
        for (final Object pending : compassManager.pendingIds) {
            compassManager.compass.respondHeading(
                    (String) pending,
                    compassManager.compassData );
        }
        compassManager.pendingIds.clear( );
    }
}
