/*
 * Shared base for the media API classes, holding the static maps through which Media hands
 * prepared native objects to per-instance player and recorder APIs, plus the holder types stored
 * in them.
 */
package com.fenmero.app.api.media;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.concurrent.ConcurrentHashMap;

public class MediaBase extends ApiBase {

    protected MediaBase(Context context) {
        super(context);
    }

    public static class CompanionObject {

        /**
         * Static, so entries outlive any one API object; keyed by the create path and removed on
         * release.
         */
        public static final ConcurrentHashMap<String, PlayerObject> mediaPlayerMap = new ConcurrentHashMap<>();
        public static final ConcurrentHashMap<String, RecorderObject> mediaRecorderMap = new ConcurrentHashMap<>();
    }

    public static class PlayerObject {
        protected PlayerObject() {
        }

        public android.media.MediaPlayer mediaPlayer;
        public ReleaseFunc releaseFunc;
    }

    public static class RecorderObject {
        protected RecorderObject() {
        }

        public android.media.MediaRecorder mediaRecorder;
        public ReleaseFunc releaseFunc;
    }

    public interface ReleaseFunc {
        void onRelease(String instanceId);
    }
}
