/*
 * Connects the Android accelerometer to its owning Accelerometer and serves both one-shot reads
 * and periodic watches. requestCurrent adds a callback key to pendingKeys, and startWatch adds a
 * WatchData; both then call update. While either collection is non-empty, update registers the
 * sensor listener and starts a Timer for each watch; otherwise it stops everything. Each sensor
 * event writes a normalized reading into the shared data object under its monitor, answers every
 * pending key through sendAcceleration, and calls update again so the sensor is released once
 * nothing waits. Watch timers read the same data under the same lock.
 */
package com.fenmero.app.api.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Android版加速度マネージャ。
 */
public class AccelerationManager {

    final Accelerometer owner;
    private final SensorManager sensorManager;
    /**
     * Callback keys of one-shot requests; being a set, a key is queued at most once, and the whole
     * set is emptied after the next sensor event.
     */
    private final HashSet pendingKeys = new HashSet();
    /**
     * Maps each watch id to its WatchData; keying by id makes a second start with the same id a
     * no-op.
     */
    private final HashMap watches = new HashMap();
    /**
     * Latest reading, shared between the sensor callback and the Timer threads, guarded by
     * synchronizing on this object itself.
     */
    final AccelerationData data = new AccelerationData();
    /**
     * Guards against registering the listener twice, since update runs on every request and every
     * sensor event.
     */
    private boolean sensorRegistered = false;
    
    private final SensorEventListener listener = new SensorEventListener() {

        @Override
        public final void onSensorChanged(SensorEvent event) {
            synchronized (data) {
                // Dividing by negative standard gravity gives each axis in units of g with the
                // sign flipped; a raw z of 9.80665 becomes -1.0.
                data.x = event.values[0] / -SensorManager.GRAVITY_EARTH;
                data.y = event.values[1] / -SensorManager.GRAVITY_EARTH;
                data.z = event.values[2] / -SensorManager.GRAVITY_EARTH;
                // Wall-clock milliseconds rather than the event's own timestamp; a non-zero value
                // tells WatchTask that a real reading exists.
                data.timestamp = System.currentTimeMillis();
            }
            // Pending keys are answered before update, so an emptied set lets update unregister
            // the sensor when no watches remain.
            AccelerationManager.flushPending(AccelerationManager.this);
            update();
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * 保留中のキーに現在の加速度を送信する。
     * @param manager 対象のマネージャ
     */
    static void flushPending(AccelerationManager manager) {
        // Every key queued before this event gets the same reading exactly once, then the set is
        // cleared.
        for (Iterator i = manager.pendingKeys.iterator(); i.hasNext();) {
            String key = (String) i.next();
            manager.owner.sendAcceleration(key, manager.data);
        }
        manager.pendingKeys.clear();
    }
    
    public AccelerationManager(Context context, Accelerometer reporter) {
        this.sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        owner = reporter;
    }

    /**
     * センサータイマーの更新を行う。
     */
    final void update() {

        // センサー及びタイマーを全て停止
        if (pendingKeys.isEmpty() && watches.isEmpty()) {
            // With no requests left the listener is unregistered; any watch timers were already
            // cancelled when their entries were removed.
            stopAll();
            return;
        }

        try {
            // センサー登録
            if (!sensorRegistered) {
                // The reading is zeroed and the timestamp set to 0 so watch timers send nothing
                // until the first real event after registration.
                sensorRegistered = true;
                data.x = 0;
                data.y = 0;
                data.z = 0;
                data.timestamp = 0;
                sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
            }

            // WatchアクションのタイマーをONにする
            for (Iterator i = watches.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                WatchData watch = (WatchData) e.getValue();
                // Only watches without a timer get one, so repeated update calls never stack
                // timers, and timers nulled by stopAll are recreated on resume.
                if (watch.timer == null) {
                    watch.timer = new Timer();
                    // First run after frequency ms, then every frequency ms; 1000 fires at 1 s, 2
                    // s, 3 s and so on.
                    watch.timer.schedule(new WatchTask(this, watch.watchId), watch.frequency, watch.frequency);
                }
            }
        } catch (Exception ex) {
            // 何もしない
        }
    }

    /**
     * センサー及びタイマーを全て停止する。
     */
    private void stopAll() {

        try {
            // センサーのリスナー解除
            if (sensorRegistered) {
                sensorRegistered = false;
                sensorManager.unregisterListener(listener);
            }

            // Watchのタイマー停止
            for (Iterator i = watches.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                WatchData watch = (WatchData) e.getValue();
                if (watch.timer != null) {
                    watch.timer.cancel();
                    watch.timer = null;
                }
            }
        } catch (Exception ex) {
            // 何もしない
        }
    }
    
    /**
     * 即座に加速度を返す。
     *
     * @param key コールバックのキー
     */
    public final void requestCurrent(String key) {
        // A key already pending is ignored, so it receives a single answer from the next event.
        if (!pendingKeys.contains(key)) {
            pendingKeys.add(key);
            update();
        }
    }

    /**
     * 一定間隔で加速度を返すタイマーを起動する。
     *
     * @param watchId ウォッチID
     * @param frequency 通知間隔
     */
    public final void startWatch(String watchId, long frequency) {
        // A null id, a non-positive frequency or an id already watched is ignored without any
        // error.
        if (watchId != null && frequency > 0 && !watches.containsKey(watchId)) {
            WatchData watch = new WatchData();
            watch.watchId = watchId;
            watch.frequency = frequency;
            watches.put(watchId, watch);
            update();
        }
    }

    /**
     * タイマーを再開する。
     */
    public final void resume() {
        // Re-registers the sensor and recreates timers for the kept watches, but only if requests
        // or watches remain.
        update();
    }

    /**
     * タイマーを停止する。
     *
     * @param watchId ウォッチID
     */
    public final void stopWatch(String watchId) {
        if (watchId != null && watches.containsKey(watchId)) {
            // The timer is cancelled before update, so removing the last watch with nothing
            // pending also unregisters the sensor.
            WatchData watch = (WatchData) watches.remove(watchId);
            if (watch.timer != null) {
                watch.timer.cancel();
                watch.timer = null;
            }
            update();
        }
    }

    /**
     * センサータイマーを停止する。
     */
    public final void stop() {
        // Unlike stopWatch this keeps pendingKeys and watches, which is what lets resume bring
        // them back.
        stopAll();
    }

    /**
     * 加速度データ。
     */
    public static class AccelerationData {

        public float x = 0;
        public float y = 0;
        public float z = 0;
        public long timestamp = 0;
    }

    /**
     * Empty marker implemented by Accelerometer; it declares no methods.
     */
    public interface AccelerationListener {
    }

    /**
     * ウォッチ設定。
     */
    static class WatchData {

        String watchId;
        long frequency;
        /**
         * Null while the watch is stopped, and set only by update.
         */
        Timer timer;
    }

    static class WatchTask extends TimerTask {

        final AccelerationManager manager;
        private final String watchId;

        WatchTask(AccelerationManager accelerationManager, String id) {
            manager = accelerationManager;
            watchId = id;
        }

        @Override
        public final void run() {
            // Runs on the Timer's own thread; holding the data lock keeps it from reading a
            // reading that is half written.
            synchronized (manager.data) {
                // A zero timestamp means no sensor event has arrived since registration, so
                // nothing is sent.
                if (manager.data.timestamp > 0) {
                    manager.owner.sendWatchAcceleration(watchId, manager.data);
                }
            }
        }
    }
}
