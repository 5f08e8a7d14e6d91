package com.fenmero.app.api.accelerometer;

import java.util.TimerTask;

class AccelerationManager$WatchTask extends TimerTask {

    final AccelerationManager manager;
    private final String watchId;

    AccelerationManager$WatchTask(AccelerationManager accelerationManager, String id) {
        super();
        manager = accelerationManager;
        watchId = id;
    }

    @Override
    public final void run() {
        if (manager.data.timestamp > 0) {
            manager.owner.sendWatchAcceleration(watchId, manager.data);
        }
    }
}
