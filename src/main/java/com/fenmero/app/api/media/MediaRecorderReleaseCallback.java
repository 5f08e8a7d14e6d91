package com.fenmero.app.api.media;

import java.util.HashMap;

class MediaRecorderReleaseCallback implements MediaBase.ReleaseFunc {
    MediaRecorderReleaseCallback(Media media) {
        this.media = media;
    }

    @Override
    public final void onRelease(String instanceId) {
        HashMap hashMap = new HashMap();
        hashMap.put("instanceId", instanceId);
        Media.notifyRecorderReleased(this.media, hashMap);
    }

    final Media media;
}
