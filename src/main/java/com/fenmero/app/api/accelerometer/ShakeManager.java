package com.fenmero.app.api.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeManager {

    final Accelerometer owner;
    private final SensorManager sensorManager;
    final ShakeManager$ShakeData data = new ShakeManager$ShakeData();
    private boolean sensorRegistered = false;

    private boolean enabled;

    private final SensorEventListener listener = new ShakeManager$1(this);

    public ShakeManager(Context context, Accelerometer reporter) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        owner = reporter;
    }

    private void registerSensor() {

        try {
            if (!sensorRegistered) {
                sensorManager.registerListener(listener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);
                sensorRegistered = true;
            }
        } catch (Exception e) {
            // 何もしない
        }
    }

    /**
     * アクティビティの停止時の処理
     */
    public final void pause() {
        if (enabled) {

            try {
                // センサーのリスナー解除
                if (sensorRegistered) {
                    sensorManager.unregisterListener(listener);
                    sensorRegistered = false;
                }
            } catch (Exception e) {

                // 何もしない
            }
        }

    }

    /**
     * アクティビティの再開時の処理
     */
    public final void resumeSensor() {
        if (enabled) {
            registerSensor();
        }
    }

    /**
     * センサーイベントの受信を開始する。
     * Activityの再開以降は自動で受信が再開される。
     */
    public final void start() {
        if (!enabled) {
            enabled = true;
            registerSensor();
        }
    }

    public final void stop() {
        if (enabled) {
            enabled = false;

            try {
                // センサーのリスナー解除
                if (sensorRegistered) {
                    sensorManager.unregisterListener(listener);
                    sensorRegistered = false;
                }
            } catch (Exception e) {

                // 何もしない
            }
        }
    }
}
