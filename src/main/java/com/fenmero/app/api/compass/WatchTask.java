/*
 * Timer task that pushes the shared reading for one watch id to Compass.
 */
package com.fenmero.app.api.compass;

import java.util.TimerTask;

class WatchTask extends TimerTask {
    final CompassManager manager;
    private final String watchId;

    WatchTask(final CompassManager compassManager, final String watchId) {
        manager = compassManager;
        this.watchId = watchId;
    }

    @Override
    public final void run() {
        // Skips runs before the first heading, while the -1 set by refresh is still in place;
        // computed headings are never negative.
        if (manager.compassData.magneticHeading < 0) return;
        manager.compass.notifyWatchHeading( watchId, manager.compassData );
    }
}
