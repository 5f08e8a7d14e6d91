package com.fenmero.app.api.accelerometer;

public interface AccelerationManager$AccelerationListener {
}
