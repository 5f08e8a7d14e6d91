/*
 * Wraps one sample in a shared SoundPool, holding the loaded sample id (-1 when none) and the id
 * of the last started stream (0 when none). The stream id lets volume changes and stops reach the
 * stream that is playing. The pool must be set before load does anything, and swapping pools
 * unloads the sample from the old one first.
 */
package com.fenmero.app.api.gamesound;

import android.media.SoundPool;

class SePlayer {
    private int soundId = -1;

    private float volume;
    private int streamId = 0;

    private SoundPool soundPool;

    final void play() {
        if (soundPool != null && soundId != -1) {
            // Priority 0, no loop, normal rate; the returned stream id is kept for setVolume and
            // stop.
            streamId = soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
        }
    }

    final void setVolume(final float volume) {
        // The volume is stored even when no stream is playing, so the next play uses it.
        this.volume = volume;

        if (soundPool != null && streamId != 0) {
            soundPool.setVolume(streamId, volume, volume);
        }
    }

    final void setSoundPool(final SoundPool soundPool) {
        if (this.soundPool != null) unload();
        this.soundPool = soundPool;
    }

    final void load(final String path) {
        if (soundPool != null) {
            soundId = soundPool.load(path, 1);
            streamId = 0;
            // Each new load starts at full volume with no stream.
            volume = 1.0f;
        }
    }

    final void unload() {
        stop();
        if (soundPool != null && soundId != -1) {
            soundPool.unload(soundId);
            soundId = -1;
        }
    }

    final void stop() {
        if (soundPool != null && streamId != 0) {
            soundPool.stop(streamId);
            streamId = 0;
        }
    }
}
