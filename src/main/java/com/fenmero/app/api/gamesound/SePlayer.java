package com.fenmero.app.api.gamesound;

import android.media.SoundPool;

class SePlayer {
    private int streamId = -1;

    private float volume;
    private int playId = 0;

    private SoundPool soundPool;

    final void play() {
        if (soundPool != null && streamId != -1) {
            playId = soundPool.play(streamId, volume, volume, 0, 0, 1.0f);
        }
    }

    final void setVolume(final float volume) {
        this.volume = volume;

        if (soundPool != null && playId != 0) {
            soundPool.setVolume(playId, volume, volume);
        }
    }

    final void setSoundPool(final SoundPool soundPool) {
        if (this.soundPool != null) unload();
        this.soundPool = soundPool;
    }

    final void load(final String path) {
        if (soundPool != null) {
            streamId = soundPool.load(path, 1);
            playId = 0;
            volume = 1.0f;
        }
    }

    final void unload() {
        stop();
        if (soundPool != null && streamId != -1) {
            soundPool.unload(streamId);
            streamId = -1;
        }
    }

    final void stop() {
        if (soundPool != null && playId != 0) {
            soundPool.stop(playId);
            playId = 0;
        }
    }
}
