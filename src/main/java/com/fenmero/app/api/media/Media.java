package com.fenmero.app.api.media;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Media extends MediaBase {

    public Media(Context context) {
        super(context);
        this.registerMethod("createMediaPlayer", (transactionId, args) -> this.createPlayer(transactionId, args));
        this.registerMethodWithArgs("createMediaRecorder", (transactionId, args) -> this.createRecorder(transactionId, args), new String[]{"android.permission.RECORD_AUDIO"});
    }

    static void notifyPlayerReleased(Media media, HashMap data) {
        media.fireEventWithData("onMediaPlayerReleased", data);
    }

    private boolean createPlayer(String transactionId, JSONObject args) {
        Uri contentUri;
        String infilePath;
        try {
            infilePath = args.getString("infile");
            contentUri = this.getContentUri(infilePath);
        } catch (Exception e) {
            this.rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }
        if (!this.isPermitted(contentUri.toString(), "fenmero.media.player")) {
            this.rejectTransactionWithResult(transactionId, "WHITELIST_BLOCKED");
            return true;
        }
        ConcurrentHashMap<String, PlayerObject> concurrentHashMap = CompanionObject.mediaPlayerMap;
        if (concurrentHashMap.containsKey(infilePath)) {
            this.rejectTransactionWithResult(transactionId, "BEING_USED");
            return true;
        }
        android.media.MediaPlayer mediaPlayer = new android.media.MediaPlayer();
        try {
            mediaPlayer.setDataSource(this.context, contentUri);
            mediaPlayer.prepare();
        } catch (Exception e) {
            mediaPlayer.release();
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
            return true;
        }
        PlayerObject playerHolder = new PlayerObject();
        playerHolder.mediaPlayer = mediaPlayer;
        playerHolder.releaseFunc = new MediaPlayerReleaseCallback(this);
        concurrentHashMap.put(infilePath, playerHolder);
        HashMap hashMap = new HashMap();
        hashMap.put("infile", infilePath);
        this.resolveTransactionWithResult(transactionId, hashMap);
        return true;
    }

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
        if (!this.isPermitted(contentUri.toString(), "fenmero.media.recorder")) {
            this.rejectTransactionWithResult(transactionId, "WHITELIST_BLOCKED");
            return true;
        }
        ConcurrentHashMap<String, RecorderObject> concurrentHashMap = CompanionObject.mediaRecorderMap;
        if (concurrentHashMap.containsKey(outfilePath)) {
            this.rejectTransactionWithResult(transactionId, "BEING_USED");
            return true;
        }
        android.media.MediaRecorder mediaRecorder = new android.media.MediaRecorder();
        try {
            // microphone source, MPEG-4 container, AAC encoder
            mediaRecorder.setAudioSource(1);
            mediaRecorder.setOutputFormat(2);
            mediaRecorder.setAudioEncoder(3);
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
        concurrentHashMap.put(outfilePath, recorderHolder);
        HashMap hashMap = new HashMap();
        hashMap.put("outfile", outfilePath);
        this.resolveTransactionWithResult(transactionId, hashMap);
        return true;
    }
}
