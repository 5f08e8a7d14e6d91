package com.fenmero.app.api.accelerometer;

public interface ShakeManager$ShakeListener {
}
