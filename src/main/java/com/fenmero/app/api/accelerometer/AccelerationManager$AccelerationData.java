package com.fenmero.app.api.accelerometer;

/**
 * 加速度データ。
 */
public class AccelerationManager$AccelerationData {

    public float x = 0;
    public float y = 0;
    public float z = 0;
    public long timestamp = 0;
}
