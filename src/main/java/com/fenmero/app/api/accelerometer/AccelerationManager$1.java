package com.fenmero.app.api.accelerometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class AccelerationManager$1 implements SensorEventListener {

    final AccelerationManager manager;

    AccelerationManager$1(AccelerationManager accelerationManager) {
        super();
        manager = accelerationManager;
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorevent) {
        manager.data.x = sensorevent.values[0] / -9.80665F;
        manager.data.y = sensorevent.values[1] / -9.80665F;
        manager.data.z = sensorevent.values[2] / -9.80665F;
        manager.data.timestamp = System.currentTimeMillis();
        AccelerationManager.flushPending(manager);
        manager.update();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }
}
