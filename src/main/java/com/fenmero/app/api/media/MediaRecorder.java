/*
 * Wraps one prepared native recorder for script calls. _jsConstructor binds the recorder that
 * Media stored under "outfile" and registers a listener for the recording-limit events. Unlike the
 * player, a missing entry rejects construction here. record needs RECORD_AUDIO. Stop and the limit
 * events both raise onRecordingFinished. Release frees the map entry and the recorder, then fires
 * the release event on Media.
 */
package com.fenmero.app.api.media;

import android.Manifest;
import android.content.Context;

import org.json.JSONObject;

public class MediaRecorder extends MediaBase {

    public MediaRecorder(Context context) {
        super(context);
        this.registerMethod("_jsConstructor", (transactionId, args) -> this.initRecorder(transactionId, args));
        this.registerMethodWithPermissions("record", (transactionId, args) -> this.startRecording(transactionId, args), new String[]{Manifest.permission.RECORD_AUDIO});
        this.registerMethod("stop", (transactionId, args) -> this.stopRecording(transactionId, args));
        this.registerMethod("release", (transactionId, args) -> this.releaseRecorder(transactionId, args));
    }

    /**
     * Called by RecordingInfoListener when a duration or file-size limit is reached.
     */
    static void notifyRecordingFinished(MediaRecorder mediaRecorder) {
        mediaRecorder.fireEvent("onRecordingFinished");
    }

    private boolean initRecorder(String transactionId, JSONObject args) {
        try {
            String outfilePath = args.getString("outfile");
            this.outputPath = outfilePath;
            RecorderObject recorderHolder = CompanionObject.mediaRecorderMap.get(outfilePath);
            // If the path has no entry, recorderHolder is null and this throws, so construction
            // rejects with UNKNOWN_ERROR.
            this.recorder = recorderHolder.mediaRecorder;
            this.releaseFunc = recorderHolder.releaseFunc;
            this.recorder.setOnInfoListener(new RecordingInfoListener(this));
        } catch (Exception e) {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
            return true;
        }
        this.resolveTransaction(transactionId);
        return true;
    }

    private boolean startRecording(String transactionId, JSONObject args) {
        android.media.MediaRecorder mediaRecorder = this.recorder;
        if (mediaRecorder != null) {
            // The recorder was already prepared by createMediaRecorder, so start can be called
            // directly.
            mediaRecorder.start();
            this.resolveTransaction(transactionId);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean releaseRecorder(String transactionId, JSONObject args) {
        String instanceId = this.getInstanceId();
        String path = this.outputPath;
        if (path != null) {
            // Removing the entry first frees the path for a new createMediaRecorder even when no
            // recorder was bound.
            CompanionObject.mediaRecorderMap.remove(path);
        }
        android.media.MediaRecorder mediaRecorder = this.recorder;
        if (mediaRecorder != null) {
            mediaRecorder.release();
            this.resolveTransaction(transactionId);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        // Fires onMediaRecorderReleased on the creating Media after the transaction has settled.
        ReleaseFunc releaseFunc = this.releaseFunc;
        if (releaseFunc != null) {
            releaseFunc.onRelease(instanceId);
            return true;
        }
        return true;
    }

    private boolean stopRecording(String transactionId, JSONObject args) {
        android.media.MediaRecorder mediaRecorder = this.recorder;
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            // Raises the same event that the limit callbacks send, so listeners see one event for
            // both an explicit stop and a reached limit.
            fireEvent("onRecordingFinished");
            this.resolveTransaction(transactionId);
        } else {
            this.rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
        }
        return true;
    }

    private android.media.MediaRecorder recorder = null;
    private ReleaseFunc releaseFunc = null;
    private String outputPath = null;
}
