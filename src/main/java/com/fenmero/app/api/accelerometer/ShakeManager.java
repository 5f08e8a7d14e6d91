/*
 * Detects shakes from raw accelerometer readings and reports each one through the owner's
 * notifyWatchShake. start and stop toggle an enabled flag and register or unregister one listener
 * at game rate. pause and resumeSensor act only while enabled, so lifecycle calls never begin
 * detection by themselves. Every event goes through ShakeData, which keeps a low-pass value per
 * axis and measures how far the raw reading departs from it; a departure over the threshold counts
 * as a shake, at most once per 300 ms.
 */
package com.fenmero.app.api.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeManager {

    final Accelerometer owner;
    private final SensorManager sensorManager;
    final ShakeData data = new ShakeData();
    /**
     * Tracked apart from enabled because a paused manager is enabled but unregistered.
     */
    private boolean sensorRegistered = false;

    private boolean enabled;

    private final SensorEventListener listener = new SensorEventListener() {

        @Override
        public final void onSensorChanged(SensorEvent event) {
            long now = System.currentTimeMillis();
            data.update(event);
            // The sum of per-axis departures, in m/s², must exceed 22; from a zero smoothed state
            // a raw (30, 0, 0) gives 27 and fires. After a shake at t=1000 the next can fire only
            // after t=1300.
            if (data.magnitude > 22F && now - data.lastShakeTime > 300L) {
                data.lastShakeTime = now;
                owner.notifyWatchShake();
            }
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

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
                // The flag is set only after registerListener returns, so an exception leaves it
                // false and a later call tries again.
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
            // enabled is cleared first, so a later resumeSensor will not re-register.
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

    /**
     * シェイクデータ。
     */
    static class ShakeData {

        /**
         * Starts at zero, so a resting device's gravity alone first gives magnitude 9.8 - 0.98 =
         * 8.82, below the threshold.
         */
        final float smoothed[] = {
            0.0F, 0.0F, 0.0F
        };
        final float delta[] = {
            0.0F, 0.0F, 0.0F
        };
        float magnitude = 0.0F;
        /**
         * Starts at 0, so the first shake always passes the 300 ms spacing check.
         */
        long lastShakeTime;

        /**
         * 値を修正する。
         *
         * @param event 取得したセンサー情報
         */
        final void update(SensorEvent event) {
            // Exponential moving average weighting the new sample 0.1; a raw 10 from 0 gives 1.0,
            // then 1.9, then 2.71.
            smoothed[0] = 0.1F * event.values[0] + 0.9F * smoothed[0];
            smoothed[1] = 0.1F * event.values[1] + 0.9F * smoothed[1];
            smoothed[2] = 0.1F * event.values[2] + 0.9F * smoothed[2];
            delta[0] = event.values[0] - smoothed[0];
            delta[1] = event.values[1] - smoothed[1];
            delta[2] = event.values[2] - smoothed[2];
            // Sum of absolute high-pass parts across the three axes, which is the value tested
            // against 22.
            magnitude = Math.abs(delta[0]) + Math.abs(delta[1]) + Math.abs(delta[2]);
        }

    }

    /**
     * Empty marker implemented by Accelerometer; it declares no methods.
     */
    public interface ShakeListener {
    }
}
