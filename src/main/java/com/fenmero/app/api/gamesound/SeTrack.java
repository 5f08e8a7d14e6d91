/*
 * Plays sound effects on twelve numbered tracks, each an SePlayer sharing one SoundPool that is
 * built on the first load. A load runs as a background task. onPreExecute creates the pool if
 * needed and installs a load-complete listener that decrements pendingCount and counts failures.
 * doInBackground starts every load and polls those counters, and onPostExecute removes the
 * listener, clears the task and reports the result. While a load is running, another load call is
 * dropped.
 */
package com.fenmero.app.api.gamesound;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.AsyncTask;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeTrack {

    private SoundPool soundPool;

    /**
     * The index is the track number; every public per-track method checks 0..11 before using it.
     */
    private final SePlayer[] players = new SePlayer[12];
    private LoadSeTask loadTask;

    /**
     * Written by the pool's load-complete listener and read by the polling loop on the background
     * thread.
     */
    int errorCount;
    int pendingCount;

    public SeTrack() {
        for (int i = 0; i < 12; i++) {
            players[i] = new SePlayer();
        }
    }

    private static class LoadSeTask extends AsyncTask<Void, Void, Integer> {

        private final SeTrack track;
        private final JSONArray params;
        private final URL url;
        private final LoadListener listener;

        LoadSeTask(SeTrack track, final JSONArray params, final URL url, final LoadListener listener) {
            this.track = track;
            this.params = params;
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected final void onPreExecute() {
            track.onLoadTaskPrepared();
        }

        @Override
        protected final Integer doInBackground(final Void... ignored) {
            return track.loadTracks(params, url);
        }

        @Override
        protected final void onPostExecute(final Integer result) {
            track.onLoadFinished(result, listener);
        }
    }

    private int loadTracks(final JSONArray tracks, final URL url) {
        try {
            // Set before any load starts, so each completion callback moves it toward zero.
            final int count = pendingCount = tracks.length();
            errorCount = 0;
            for (int i = 0; i < count; i++) {
                JSONObject track = tracks.optJSONObject(i);
                int trackNumber = track.optInt(GameSound.PARAM_TRACK, GameSound.DEFAULT_TRACK);
                // Ends the whole load with ILLEGAL_TRACK; loads already started on earlier tracks
                // are not undone.
                if (trackNumber < 0 || trackNumber >= 12) {
                    return GameSound.GameSoundError.ILLEGAL_TRACK;
                }
                String src = track.optString(GameSound.PARAM_SRC, GameSound.DEFAULT_SRC);
                // src is resolved against url and only its path reaches SoundPool, e.g. "a.ogg"
                // against file:/x/y/index.html gives /x/y/a.ogg.
                URL srcUrl = new URL(url, src);

                players[trackNumber].load(srcUrl.getPath());
            }
            // poll the load-complete counters for up to 10 seconds
            for (int i = 0; i < 200; i++) {
                Thread.sleep(50L);
                if (errorCount > 0) {
                    return GameSound.GameSoundError.INVALID_DATA;//failed to load
                }
                // All loads completed, so the wait ends early; if loads are still pending after
                // the last poll, only errorCount decides the result below.
                if (pendingCount <= 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // Also reached when an array entry is not an object, since optJSONObject then yields
            // null and the next call throws.
            return GameSound.GameSoundError.INVALID_DATA;
        }

        return errorCount > 0 ? GameSound.GameSoundError.INVALID_DATA : GameSound.GameSoundError.NO_ERROR;
    }

    private void onLoadFinished(final Integer result, final LoadListener listener) {
        loadTask = null;
        // onLoadTaskPrepared installs a fresh listener for each load, so the old one is not needed
        // here.
        if (soundPool != null) soundPool.setOnLoadCompleteListener(null);

        if (listener != null) {
            if (result == GameSound.GameSoundError.NO_ERROR) {
                listener.onSuccess();
            } else {
                listener.onError(result);
            }
        }
    }

    private void onLoadTaskPrepared() {
        // The pool is created once and handed to every player; later loads reuse it until release.
        if (soundPool == null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(12)
                    .build();

            for (int i = 0; i < 12; i++) {
                players[i].setSoundPool(soundPool);
            }
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
                // A nonzero status counts as a failure, but every callback, success or not,
                // decrements pendingCount.
                if (status != 0) errorCount++;
                pendingCount--;
            }
        });
    }

    public final void load(final JSONArray params, final URL url, final LoadListener listener) {
        // isLoading stays true from here until onLoadFinished clears loadTask on the main thread.
        if (isLoading()) return;

        loadTask = new LoadSeTask(this, params, url, listener);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final boolean isLoading() {
        return loadTask != null;
    }

    public final boolean play(int track) {

        // Out-of-range tracks return false without touching a player; true does not mean a sample
        // was loaded.
        if (track >= 0 && track < 12) {
            players[track].play();
            return true;
        }
        return false;
    }

    public final boolean setVolume(int track, float volume) {
        if (track >= 0 && track < 12) {
            players[track].setVolume(volume);
            return true;
        }
        return false;
    }

    /**
     * Players unload before the pool is released, and the null pool means the next load builds a
     * new one.
     */
    public final void release() {
        for (int i = 0; i < 12; i++) {
            players[i].unload();
            players[i].setSoundPool(null);
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public final boolean stop(int track) {
        if (track >= 0 && track < 12) {
            players[track].stop();
            return true;
        }
        return false;
    }

    /**
     * Stops the current stream on each track; samples stay loaded.
     */
    public final void stopAll() {
        for (int i = 0; i < 12; i++) {
            players[i].stop();
        }
    }
}
