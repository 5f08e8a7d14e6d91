/*
 * Creates native Android players and recorders on request and stores each one in a process-wide
 * map keyed by the caller's file path, so that separate MediaPlayer and MediaRecorder API objects
 * can later bind to it by the same path. Both create methods follow the same sequence: read the
 * path, resolve it to a content Uri, check that Uri against a permission scope, reject a path
 * already in use, prepare the native object, then store it with a release callback that reports
 * back through this Media instance. Each failure rejects the transaction with a result code, and
 * every handler returns true.
 */
package com.fenmero.app.api.media;

import android.Manifest;
import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Media extends MediaBase {

    public Media(Context context) {
        super(context);
        this.registerMethod("createMediaPlayer", (transactionId, args) -> this.createPlayer(transactionId, args));
        // Recording lists RECORD_AUDIO as a required permission; playback above lists none.
        this.registerMethodWithPermissions("createMediaRecorder", (transactionId, args) -> this.createRecorder(transactionId, args), new String[]{Manifest.permission.RECORD_AUDIO});
    }

    /**
     * Lets MediaPlayerReleaseCallback fire onMediaPlayerReleased on the Media that created the
     * player; data carries the released instance's id.
     */
    static void notifyPlayerReleased(Media media, HashMap data) {
        media.fireEventWithData("onMediaPlayerReleased", data);
    }

    private boolean createPlayer(String transactionId, JSONObject args) {
        Uri contentUri;
        String infilePath;
        // A missing "infile" key or any exception from getContentUri is reported as
        // ILLEGAL_PARAMETER.
        try {
            infilePath = args.getString("infile");
            contentUri = this.getContentUri(infilePath);
        } catch (Exception e) {
            this.rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }
        // The permission check runs on the resolved Uri string, not on the raw path.
        if (!this.isPermitted(contentUri.toString(), "fenmero.media.player")) {
            this.rejectTransactionWithResult(transactionId, "WHITELIST_BLOCKED");
            return true;
        }
        ConcurrentHashMap<String, PlayerObject> players = CompanionObject.mediaPlayerMap;
        // One player per path string: a second create for the same path is rejected until release
        // removes the entry.
        if (players.containsKey(infilePath)) {
            this.rejectTransactionWithResult(transactionId, "BEING_USED");
            return true;
        }
        android.media.MediaPlayer mediaPlayer = new android.media.MediaPlayer();
        try {
            mediaPlayer.setDataSource(this.context, contentUri);
            mediaPlayer.prepare();
        } catch (Exception e) {
            // The half-built player is freed here and never stored, so a failed prepare leaves no
            // map entry.
            mediaPlayer.release();
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
            return true;
        }
        PlayerObject playerHolder = new PlayerObject();
        playerHolder.mediaPlayer = mediaPlayer;
        // The callback holds this Media so the release event is raised here even though release is
        // called on a MediaPlayer API object.
        playerHolder.releaseFunc = new MediaPlayerReleaseCallback(this);
        // Stored only after prepare succeeds; MediaPlayer's _jsConstructor looks it up with this
        // same path.
        players.put(infilePath, playerHolder);
        HashMap result = new HashMap();
        // The path is echoed back for the caller to pass as "infile" when it constructs the player
        // object.
        result.put("infile", infilePath);
        this.resolveTransactionWithResult(transactionId, result);
        return true;
    }

    /**
     * Recorder counterpart of notifyPlayerReleased, fired through MediaRecorderReleaseCallback.
     */
    static void notifyRecorderReleased(Media media, HashMap data) {
        media.fireEventWithData("onMediaRecorderReleased", data);
    }

    private boolean createRecorder(String transactionId, JSONObject args) {
        Uri contentUri;
        String outfilePath;
        try {
            outfilePath = args.getString("outfile");
            contentUri = this.getContentUri(outfilePath);
        } catch (Exception e) {
            this.rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }
        // Same flow as createPlayer, using "outfile", the recorder scope and the recorder map.
        if (!this.isPermitted(contentUri.toString(), "fenmero.media.recorder")) {
            this.rejectTransactionWithResult(transactionId, "WHITELIST_BLOCKED");
            return true;
        }
        ConcurrentHashMap<String, RecorderObject> recorders = CompanionObject.mediaRecorderMap;
        if (recorders.containsKey(outfilePath)) {
            this.rejectTransactionWithResult(transactionId, "BEING_USED");
            return true;
        }
        android.media.MediaRecorder mediaRecorder = new android.media.MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare; setting the encoder before the format throws IllegalStateException.
            mediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            // setOutputFile receives the Uri's path string, not the Uri itself.
            mediaRecorder.setOutputFile(contentUri.getPath());
            mediaRecorder.prepare();
        } catch (Exception e) {
            mediaRecorder.release();
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
            return true;
        }
        RecorderObject recorderHolder = new RecorderObject();
        recorderHolder.mediaRecorder = mediaRecorder;
        recorderHolder.releaseFunc = new MediaRecorderReleaseCallback(this);
        recorders.put(outfilePath, recorderHolder);
        HashMap result = new HashMap();
        result.put("outfile", outfilePath);
        this.resolveTransactionWithResult(transactionId, result);
        return true;
    }
}
