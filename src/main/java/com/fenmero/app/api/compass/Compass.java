/*
 * Bridges a CompassManager to the ApiBase method registry. Each registered method first checks
 * sensor availability, then either rejects the call or hands the request to the manager. Single
 * readings come back later through respondHeading, which resolves the original transaction. Watch
 * readings come through notifyWatchHeading as "onWatchHeading" events tagged with the watch id.
 * onPause and onResume stop and restart the manager's sensors and timers.
 */
package com.fenmero.app.api.compass;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

public class Compass extends ApiBase implements CompassListener {

    private final CompassManager manager;

    public Compass(final Context context) {
        super( context );
        registerMethod( "getCurrentHeading", (transactionId, params) -> getCurrentHeading( transactionId, params ) );
        registerMethod( "watchHeading", (transactionId, params) -> watchHeading( transactionId, params ) );
        registerMethod( "clearWatch", (transactionId, params) -> clearWatch( transactionId, params ) );
        // Passing this lets the manager call respondHeading and notifyWatchHeading back on this
        // object.
        manager = new CompassManager( context, this );
    }

    @Override
    protected final void onPause() {
        super.onPause( );
        manager.pause( );
    }

    @Override
    protected final void onResume() {
        super.onResume( );
        manager.resume( );
    }

    @Override
    protected final String[] getDefaultPermissions() {
        // Location permissions are asked for because the manager requests location updates, which
        // supply the declination used for true heading.
        return new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
        };
    }

    public final void respondHeading(final String transactionId, final CompassData compassData) {
        final HashMap<String, Object> results = new HashMap<String, Object>( );
        results.put( "magneticHeading", compassData.magneticHeading );
        results.put( "trueHeading", compassData.trueHeading );
        results.put( "headingAccuracy", compassData.headingAccuracy );
        results.put( "timestamp", compassData.timestamp );
        resolveTransactionWithResult( transactionId, results );
    }

    public final void notifyWatchHeading(final String watchId, final CompassData compassData) {
        final HashMap<String, Object> results = new HashMap<String, Object>( );
        results.put( "id", watchId );
        results.put( "magneticHeading", compassData.magneticHeading );
        results.put( "trueHeading", compassData.trueHeading );
        results.put( "headingAccuracy", compassData.headingAccuracy );
        results.put( "timestamp", compassData.timestamp );
        fireEventWithData( "onWatchHeading", results );
    }

    private boolean getCurrentHeading(String transactionId, JSONObject params) {
        if (!manager.isAvailable( )) {
            rejectTransaction( transactionId );
        } else {
            // The transaction is left open here; it is resolved only when the next computed
            // heading is flushed through respondHeading.
            manager.requestHeading( transactionId );
            return true;
        }
        return true;
    }
    private boolean watchHeading(String transactionId, JSONObject params) {
        if (!manager.isAvailable( )) {
            rejectTransaction( transactionId );
        } else {
            final String watchId = params.optString( "watchId" );
            // A missing, zero or negative frequency falls back to 1000 ms, e.g. -5 becomes 1000.
            long frequency = params.optLong( "frequency", 1000 );
            if (frequency <= 0) frequency = 1000;
            manager.startWatch( watchId, frequency );
            // Resolves even if startWatch ignored the call, e.g. for an id already being watched;
            // optString yields "" for a missing watchId, so "" works as an id.
            resolveTransaction( transactionId );
        }
        return true;
    }
    private boolean clearWatch(String transactionId, JSONObject params) {
        if (!manager.isAvailable( )) {
            rejectTransaction( transactionId );
        } else {
            final String watchId = params.optString( "watchId" );
            // Resolves even when no watch has this id, in which case stopWatch does nothing.
            manager.stopWatch( watchId );
            resolveTransaction( transactionId );
        }
        return true;
    }

}
