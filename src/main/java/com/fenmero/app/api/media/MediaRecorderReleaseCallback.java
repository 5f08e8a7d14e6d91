/*
 * Forwards a recorder release to the Media that created it, which fires onMediaRecorderReleased
 * with the releasing instance's id.
 */
package com.fenmero.app.api.media;

import java.util.HashMap;

class MediaRecorderReleaseCallback implements MediaBase.ReleaseFunc {
    MediaRecorderReleaseCallback(Media media) {
        this.media = media;
    }

    @Override
    public final void onRelease(String instanceId) {
        HashMap data = new HashMap();
        data.put("instanceId", instanceId);
        Media.notifyRecorderReleased(this.media, data);
    }

    final Media media;
}
