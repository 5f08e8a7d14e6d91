/*
 * Turns the native recorder's maximum-duration and maximum-file-size info codes into
 * onRecordingFinished on the owning MediaRecorder. Any other info code is ignored.
 */
package com.fenmero.app.api.media;

class RecordingInfoListener implements android.media.MediaRecorder.OnInfoListener {

    RecordingInfoListener(MediaRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onInfo(android.media.MediaRecorder mediaRecorder, int what, int extra) {
        // Both limits raise the same event, so listeners cannot tell which limit ended the
        // recording.
        if (what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            MediaRecorder.notifyRecordingFinished(this.recorder);
        } else if (what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            MediaRecorder.notifyRecordingFinished(this.recorder);
        }
    }

    final MediaRecorder recorder;
}
