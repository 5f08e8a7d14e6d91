package com.fenmero.app.api.accelerometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class ShakeManager$1 implements SensorEventListener {

    final ShakeManager manager;

    ShakeManager$1(ShakeManager shakeManager) {
        super();
        manager = shakeManager;
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorevent) {
        long l = System.currentTimeMillis();
        manager.data.update(sensorevent);
        if (manager.data.magnitude > 22F && l - manager.data.lastShakeTime > 300L) {
            manager.data.lastShakeTime = l;
            ((Accelerometer) manager.owner).notifyWatchShake();
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }
}
