/*
 * Turns accelerometer and magnetometer readings into headings stored in the manager's shared
 * CompassData. It caches the latest vector from each sensor. A heading is computed only after a
 * new accelerometer sample arrives and both vectors exist. The listener then flushes pending
 * requests and calls refresh.
 */
package com.fenmero.app.api.compass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class HeadingSensorListener implements SensorEventListener {
    final CompassManager manager;

    private long timestamp;

    private float[] gravity;
    private float[] geomagnetic;
    /**
     * Set by each accelerometer event and cleared after each computation, so at most one heading
     * is produced per accelerometer sample.
     */
    private boolean gravityFresh;

    HeadingSensorListener(final CompassManager compassManager) {
        manager = compassManager;
        gravity = null;
        geomagnetic = null;
        gravityFresh = false;
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        switch (event.sensor.getType( )) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copies the values so the cached vector does not share the event's array.
                gravity = event.values.clone( );
                gravityFresh = true;
                // Records the wall-clock time of the accelerometer sample, not the event's own
                // timestamp.
                timestamp = System.currentTimeMillis( );
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone( );
                break;
        }

        // If sensor data is not ready, do nothing
        if (geomagnetic == null ||
            gravity == null ||
            !gravityFresh) return;

        gravityFresh = false;

        final float[] R = new float[16];
        final float[] I = new float[16];
        final float[] orientation = new float[3];
        SensorManager.getRotationMatrix( R, I, gravity, geomagnetic );
        SensorManager.getOrientation( R, orientation );
        // orientation[0] is the azimuth in radians in -π..π, so the degrees fall in -180..180.
        float azimuth = (float) Math.toDegrees( orientation[0] );
        float trueAzimuth = azimuth;

        // headingAccuracy stays 0 without a location fix; otherwise it holds the declination in
        // degrees, which is also added to give the true azimuth.
        manager.compassData.headingAccuracy = 0;

        if (manager.geomagneticField != null) {
            manager.compassData.headingAccuracy = manager.geomagneticField.getDeclination( );
            trueAzimuth = manager.compassData.headingAccuracy + azimuth;
        }

        // Magnetic and true heading are both normalized here to the 0~360 degrees range
        final float magneticHeading = azimuth < 0 ?
                                      azimuth + 360 :
                                      azimuth;
        // Example: azimuth -30 with declination 5 gives magnetic 330 and true -25+360 = 335.
        final float trueHeading = trueAzimuth < 0 ?
                                  trueAzimuth + 360.0f :
                                  trueAzimuth;

        manager.compassData.magneticHeading = magneticHeading;
        manager.compassData.trueHeading = trueHeading;
        manager.compassData.timestamp = timestamp;

        // Flushing before refresh means that, with no watches, refresh finds both sets empty and
        // stops the sensors.
        CompassManager.flushPending( manager );

        manager.refresh( );
    }
}
