package com.fenmero.app.api.media;

import java.util.HashMap;

class MediaPlayerReleaseCallback implements MediaBase.ReleaseFunc {
    MediaPlayerReleaseCallback(Media media) {
        this.media = media;
    }

    @Override
    public final void onRelease(String instanceId) {
        HashMap hashMap = new HashMap();
        hashMap.put("instanceId", instanceId);
        Media.notifyPlayerReleased(this.media, hashMap);
    }

    final Media media;
}
