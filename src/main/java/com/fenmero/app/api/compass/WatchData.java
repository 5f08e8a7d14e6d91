/*
 * Per-watch state; timer is null until refresh schedules it, and null again after cancellation.
 */
package com.fenmero.app.api.compass;

import java.util.Timer;

class WatchData {
    String watchId;
    long frequency;
    Timer timer;
}
