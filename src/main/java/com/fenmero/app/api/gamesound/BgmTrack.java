/*
 * Holds four background music slots, each a BgmPlayer, and loads them in a background task from a
 * JSON list of track and src entries. loadTracks starts the task only when none is running.
 * applyTracks runs on a pool thread and loads each entry. onLoadFinished then runs back on the
 * main thread, clears the task so isLoading turns false, and reports to the listener. The
 * per-track methods check the index against the four slots and return false when it falls outside,
 * so the caller can reject the request; the All methods act on each slot.
 */
package com.fenmero.app.api.gamesound;

import android.os.AsyncTask;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class BgmTrack {
    /**
     * The slot count 4 is written out here and in every range check and loop below, so changing it
     * means changing all of them together.
     */
    private final BgmPlayer[] players = new BgmPlayer[4];
    private LoadBgmTask loadTask = null;

    public BgmTrack() {
        for(int index = 0; index < 4; ++index) {
            this.players[index] = new BgmPlayer();
        }

    }

    /**
     * Entries are handled in order, and the first bad track number stops the loop, leaving earlier
     * slots already loaded with their new sources. Any exception becomes INVALID_DATA, for example
     * a null entry or list, an unparsable src, or a failed prepare. A missing track number
     * defaults to -1 and yields ILLEGAL_TRACK.
     */
    static int applyTracks(BgmTrack track, JSONArray list, URL baseUrl) {
        try {
            int length = list.length();

            for(int index = 0; index < length; ++index) {
                JSONObject item = list.optJSONObject(index);
                int trackNumber = item.optInt(GameSound.PARAM_TRACK, GameSound.DEFAULT_TRACK);
                if(trackNumber < 0 || trackNumber >= 4) {
                    return GameSound.GameSoundError.ILLEGAL_TRACK;
                }

                String src = item.optString(GameSound.PARAM_SRC, GameSound.DEFAULT_SRC);
                File file;
                if(!src.startsWith("http")) {
                    file = new File((new URL(baseUrl, src)).getPath());
                } else {
                    file = null;
                }

                if(file != null) {
                    track.players[trackNumber].loadFile(file);
                } else {
                    track.players[trackNumber].loadUrl(src);
                }
            }

            return GameSound.GameSoundError.NO_ERROR;
        } catch (Exception e) {
            return GameSound.GameSoundError.INVALID_DATA;
        }
    }

    static void onLoadFinished(BgmTrack track, Integer result, LoadListener listener) {
        // The task is cleared before the listener runs, so a new load can be started from inside
        // its callback.
        track.loadTask = null;
        if(listener != null) {
            if(result.intValue() == GameSound.GameSoundError.NO_ERROR) {
                listener.onSuccess();
                return;
            }

            listener.onError(result.intValue());
        }

    }

    /**
     * A call made while a load is running is dropped without telling the listener, so callers must
     * check isLoading first to report a busy error.
     */
    public final void loadTracks(JSONArray list, URL baseUrl, LoadListener listener) {
        if(!this.isLoading()) {
            this.loadTask = new LoadBgmTask(this, list, baseUrl, listener);
            // THREAD_POOL_EXECUTOR lets the blocking prepare calls run in parallel with other
            // AsyncTasks instead of waiting in the default serial queue.
            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }

    public final boolean isLoading() {
        boolean loading;
        if(this.loadTask != null) {
            loading = true;
        } else {
            loading = false;
        }

        return loading;
    }

    public final boolean pauseTrack(int trackNumber) {
        boolean done = false;
        if(trackNumber >= 0 && trackNumber < 4) {
            this.players[trackNumber].pause(false);
            done = true;
        }

        return done;
    }

    public final boolean setTrackVolume(int trackNumber, float volume) {
        boolean done = false;
        if(trackNumber >= 0 && trackNumber < 4) {
            this.players[trackNumber].setVolume(volume);
            done = true;
        }

        return done;
    }

    public final boolean playTrack(int trackNumber, boolean looping) {
        boolean done = false;
        if(trackNumber >= 0 && trackNumber < 4) {
            this.players[trackNumber].playLooped(looping);
            done = true;
        }

        return done;
    }

    /**
     * Only tracks playing at this moment become resumable; the others are cleared, so resumeAll
     * leaves them silent.
     */
    public final void pauseAllResumable() {
        for(int index = 0; index < 4; ++index) {
            this.players[index].pause(true);
        }

    }

    public final boolean rewindTrack(int trackNumber) {
        boolean done;
        if(trackNumber >= 0 && trackNumber < 4) {
            this.players[trackNumber].pauseToRestart();
            done = true;
        } else {
            done = false;
        }

        return done;
    }

    public final void resumeAll() {
        for(int index = 0; index < 4; ++index) {
            this.players[index].resume();
        }

    }

    /**
     * Releases every player, so the tracks must be loaded again before they can play.
     */
    public final void stopAll() {
        for(int index = 0; index < 4; ++index) {
            this.players[index].release();
        }

    }

    public final void restartAll() {
        for(int index = 0; index < 4; ++index) {
            this.players[index].pauseToRestart();
        }

    }

    static class LoadBgmTask extends AsyncTask {
       private final BgmTrack track;
       private final JSONArray tracks;
       private final URL baseUrl;
       private final LoadListener listener;

       LoadBgmTask(BgmTrack track, JSONArray tracks, URL baseUrl, LoadListener listener) {
          this.track = track;
          this.tracks = tracks;
          this.baseUrl = baseUrl;
          this.listener = listener;
       }

       @Override
       protected final Object doInBackground(Object[] params) {
          return Integer.valueOf(BgmTrack.applyTracks(this.track, this.tracks, this.baseUrl));
       }

       @Override
       protected final void onPostExecute(Object value) {
          Integer result = (Integer)value;
          BgmTrack.onLoadFinished(this.track, result, this.listener);
       }
    }
}
