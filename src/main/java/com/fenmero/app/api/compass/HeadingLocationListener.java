/*
 * Keeps CompassManager.geomagneticField matched to each location fix; the other LocationListener
 * callbacks do nothing.
 */
package com.fenmero.app.api.compass;

import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class HeadingLocationListener implements LocationListener {
    final CompassManager manager;

    HeadingLocationListener(final CompassManager compassManager) {
        manager = compassManager;
    }

    /**
     * The field is built from the fix's altitude and the current clock time, since declination
     * depends on both place and time.
     */
    @Override
    public final void onLocationChanged(final Location location) {
        // Recreate GeomagneticField object with new location data
        manager.geomagneticField = new GeomagneticField(
                (float) location.getLatitude( ),
                (float) location.getLongitude( ),
                (float) location.getAltitude( ),
                System.currentTimeMillis( ) );
    }

    @Override
    public final void onProviderDisabled(final String provider) {
    }

    @Override
    public final void onProviderEnabled(final String provider) {
    }

    @Override
    public final void onStatusChanged(
            final String provider,
            final int status,
            final Bundle extras) {
    }
}
