package com.fenmero.app.api.accelerometer;

import android.hardware.SensorEvent;

/**
 * シェイクデータ。
 */
class ShakeManager$ShakeData {

    final float smoothed[] = {
        0.0F, 0.0F, 0.0F
    };
    final float delta[] = {
        0.0F, 0.0F, 0.0F
    };
    float magnitude = 0.0F;
    long lastShakeTime;

    /**
     * 値を修正する。
     *
     * @param sensorevent 取得したセンサー情報
     */
    final void update(SensorEvent sensorevent) {
        smoothed[0] = 0.1F * sensorevent.values[0] + 0.9F * smoothed[0];
        smoothed[1] = 0.1F * sensorevent.values[1] + 0.9F * smoothed[1];
        smoothed[2] = 0.1F * sensorevent.values[2] + 0.9F * smoothed[2];
        delta[0] = sensorevent.values[0] - smoothed[0];
        delta[1] = sensorevent.values[1] - smoothed[1];
        delta[2] = sensorevent.values[2] - smoothed[2];
        float f = Math.abs(delta[0]);
        float f1 = Math.abs(delta[1]);
        float f2 = delta[2];
        magnitude = f + f1 + Math.abs(f2);
    }

}
