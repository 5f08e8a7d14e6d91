/*
 * Forwards a player release to the Media that created it, which fires onMediaPlayerReleased with
 * the releasing instance's id.
 */
package com.fenmero.app.api.media;

import java.util.HashMap;

class MediaPlayerReleaseCallback implements MediaBase.ReleaseFunc {
    MediaPlayerReleaseCallback(Media media) {
        this.media = media;
    }

    @Override
    public final void onRelease(String instanceId) {
        HashMap data = new HashMap();
        data.put("instanceId", instanceId);
        Media.notifyPlayerReleased(this.media, data);
    }

    final Media media;
}
