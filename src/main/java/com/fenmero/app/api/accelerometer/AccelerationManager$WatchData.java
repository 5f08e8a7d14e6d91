package com.fenmero.app.api.accelerometer;

import java.util.Timer;

/**
 * ウォッチ設定。
 */
class AccelerationManager$WatchData {

    String watchId;
    long frequency;
    Timer timer;
}
