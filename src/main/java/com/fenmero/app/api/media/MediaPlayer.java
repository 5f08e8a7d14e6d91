/*
 * Wraps one prepared native player for script calls. _jsConstructor must run first: it looks up
 * the player that Media stored under the given "infile" path and binds that player, its release
 * callback and a completion listener to this instance. Until then player stays null and the
 * playback calls reject with UNKNOWN_ERROR. The volume calls act on the device music stream
 * through AudioManager, not on the player. Release removes the map entry, frees the native player
 * and has the callback fire the release event on Media.
 */
package com.fenmero.app.api.media;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashMap;

import org.json.JSONObject;

public class MediaPlayer extends MediaBase {

    public MediaPlayer(Context context) {
        super(context);
        this.registerMethod("_jsConstructor", (transactionId, args) -> this.initPlayer(transactionId, args));
        this.registerMethod("play", (transactionId, args) -> this.startPlayback(transactionId, args));
        this.registerMethod("pause", (transactionId, args) -> this.pausePlayback(transactionId, args));
        this.registerMethod("stop", (transactionId, args) -> this.stopPlayback(transactionId, args));
        this.registerMethod("seekTo", (transactionId, args) -> this.seekPlayback(transactionId, args));
        this.registerMethod("getDuration", (transactionId, args) -> this.getDuration(transactionId, args));
        this.registerMethod("getCurrentPosition", (transactionId, args) -> this.getPosition(transactionId, args));
        this.registerMethod("setVolume", (transactionId, args) -> this.setVolume(transactionId, args));
        this.registerMethod("getVolume", (transactionId, args) -> this.getVolume(transactionId, args));
        this.registerMethod("release", (transactionId, args) -> this.releasePlayer(transactionId, args));
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Called by PlaybackCompletionListener when the native player reaches the end of the media.
     */
    static void notifyPlaybackFinished(MediaPlayer mediaPlayer) {
        mediaPlayer.fireEvent("onPlaybackFinished");
    }

    private boolean initPlayer(String transactionId, JSONObject args) {
        try {
            // Must equal the path returned by createMediaPlayer exactly, since that string is the
            // map key.
            String infilePath = args.getString("infile");
            this.sourcePath = infilePath;
            // With no entry for this path, player stays null and later playback calls reject with
            // UNKNOWN_ERROR.
            PlayerObject playerHolder = CompanionObject.mediaPlayerMap.get(infilePath);
            this.player = playerHolder.mediaPlayer;
            this.releaseFunc = playerHolder.releaseFunc;
            // Routes the native end-of-media callback to onPlaybackFinished on this object.
            this.player.setOnCompletionListener(new PlaybackCompletionListener(this));
        } catch (Exception e) {
        }
        this.resolveTransaction(transactionId);
        return true;
    }

    private boolean getPosition(String transactionId, JSONObject args) {
        android.media.MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            HashMap result = new HashMap();
            // Android reports the position in milliseconds.
            result.put("position", mediaPlayer.getCurrentPosition());
            this.resolveTransactionWithResult(transactionId, result);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean getDuration(String transactionId, JSONObject args) {
        android.media.MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            HashMap result = new HashMap();
            result.put("duration", mediaPlayer.getDuration());
            this.resolveTransactionWithResult(transactionId, result);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean getVolume(String transactionId, JSONObject args) {
        HashMap result = new HashMap();
        // This is the device music-stream level on the scale 0 to getStreamMaxVolume, not a
        // per-player volume.
        result.put("volume", this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.resolveTransactionWithResult(transactionId, result);
        return true;
    }

    private boolean pausePlayback(String transactionId, JSONObject args) {
        android.media.MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            this.resolveTransaction(transactionId);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean startPlayback(String transactionId, JSONObject args) {
        android.media.MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.start();
            this.resolveTransaction(transactionId);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean releasePlayer(String transactionId, JSONObject args) {
        // Read before release so the event names this object's id.
        String instanceId = this.getInstanceId();
        String path = this.sourcePath;
        if (path != null) {
            // The entry is removed first, so the path becomes free for a new createMediaPlayer
            // even when no player was bound.
            CompanionObject.mediaPlayerMap.remove(path);
        }
        android.media.MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            this.resolveTransaction(transactionId);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        // Runs after the transaction settles and fires onMediaPlayerReleased on the Media that
        // created the player.
        ReleaseFunc releaseFunc = this.releaseFunc;
        if (releaseFunc != null) {
            releaseFunc.onRelease(instanceId);
            return true;
        }
        return true;
    }

    private boolean seekPlayback(String transactionId, JSONObject args) {
        int position;
        // Checked before parsing, so an unbound player reports UNKNOWN_ERROR even when the
        // position argument is also bad.
        if (this.player == null) {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
            return true;
        }
        try {
            // org.json getInt also accepts numeric strings and throws when the key is missing or
            // not numeric.
            position = args.getInt("position");
        } catch (Exception e) {
            this.rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }
        this.player.seekTo(position);
        HashMap result = new HashMap();
        // Read right after seekTo, so the value can differ from the requested position.
        result.put("position", this.player.getCurrentPosition());
        this.resolveTransactionWithResult(transactionId, result);
        return true;
    }

    private boolean setVolume(String transactionId, JSONObject args) {
        int volume;
        try {
            volume = args.getInt("volume");
        } catch (Exception e) {
            this.rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }
        // Clamps to 0..max: with max 15, a request of 20 becomes 15 and a request of -3 becomes 0.
        int streamMaxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volume > streamMaxVolume) {
            volume = streamMaxVolume;
        } else if (volume < 0) {
            volume = 0;
        }
        // Flags 0 shows no volume UI and plays no feedback sound.
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        HashMap result = new HashMap();
        // Re-reads the stream so the result reflects the level the system applied.
        result.put("volume", this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.resolveTransactionWithResult(transactionId, result);
        return true;
    }

    private boolean stopPlayback(String transactionId, JSONObject args) {
        android.media.MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            this.resolveTransaction(transactionId);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Set only by _jsConstructor; null means no native player is bound.
     */
    private android.media.MediaPlayer player = null;
    private ReleaseFunc releaseFunc = null;
    private String sourcePath = null;
    private final AudioManager audioManager;
}
