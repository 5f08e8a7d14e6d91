package com.fenmero.app.api.media;

class RecordingInfoListener implements android.media.MediaRecorder.OnInfoListener {

    RecordingInfoListener(MediaRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onInfo(android.media.MediaRecorder mediaRecorder, int what, int extra) {
        // 800: max duration reached, 801: max file size reached
        if (what == 800) {
            MediaRecorder.notifyRecordingFinished(this.recorder);
        } else if (what == 801) {
            MediaRecorder.notifyRecordingFinished(this.recorder);
        }
    }

    final MediaRecorder recorder;
}
