/*
 * Bridges a web page's game sound calls to native players. The constructor maps each script method
 * name to a handler that reads JSON parameters, settles the transaction by its callback id and
 * returns true. Background music goes through BgmTrack and sound effects through SeTrack. Loading
 * takes several steps: refuse if a load is running, parse the current page URL, rewrite each src
 * into an absolute, permitted URL, then hand the list to the track, whose listener later resolves
 * the transaction or rejects it with a code. The lifecycle hooks pause and resume the music only.
 */
package com.fenmero.app.api.gamesound;

import android.content.Context;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameSound extends ApiBase {
    public static final String DEFAULT_SRC = "";
    /**
     * -1 lies outside every slot range, so a call without a track number is rejected.
     */
    public static final int DEFAULT_TRACK = -1;
    public static final String PARAM_SRC = "src";
    public static final String PARAM_TRACK = "track";
    private final BgmTrack bgmTrack;
    private final SeTrack seTrack;

    public GameSound( Context context) {
        super(context);
        registerMethod("loadBGM", (callbackId,params) -> loadBgm( callbackId, params));
        registerMethod("setBGMVolume", (callbackId,params) -> setBgmVolume( callbackId, params));
        registerMethod("playBGM", (callbackId,params) -> playBgm( callbackId, params));
        registerMethod("pauseBGM", (callbackId,params) -> pauseBgm( callbackId, params));
        registerMethod("stopBGM", (callbackId,params) -> stopBgm( callbackId, params));
        registerMethod("stopAllBGM", (callbackId,params) -> stopAllBgm( callbackId, params));
        registerMethod("releaseAllBGM", (callbackId,params) -> releaseAllBgm( callbackId, params));
        registerMethod("loadSE", (callbackId,params) -> loadSe( callbackId, params));
        registerMethod("setSEVolume", (callbackId,params) -> setSeVolume( callbackId, params));
        registerMethod("playSE", (callbackId,params) -> playSe( callbackId, params));
        registerMethod("stopSE", (callbackId,params) -> stopSe( callbackId, params));
        registerMethod("stopAllSE", (callbackId,params) -> stopAllSe( callbackId, params));
        registerMethod("releaseAllSE", (callbackId,params) -> releaseAllSe( callbackId, params));
        this.bgmTrack = new BgmTrack();
        this.seTrack = new SeTrack();
    }

    /**
     * stopBGM does not release or rewind at once; it pauses the track and marks it so the next
     * playBGM starts from the beginning.
     */
    private boolean stopBgm(String callbackId, JSONObject params) {
        int trackNumber = params.optInt(PARAM_TRACK, DEFAULT_TRACK);
        if(this.bgmTrack.rewindTrack(trackNumber)) {
            this.resolveTransaction(callbackId);
        } else {
            this.rejectTransaction(callbackId);
        }

        return true;
    }

    private boolean stopSe(String callbackId, JSONObject params) {
        int trackNumber = params.optInt(PARAM_TRACK, DEFAULT_TRACK);
        if(this.seTrack.stop(trackNumber)) {
            this.resolveTransaction(callbackId);
        } else {
            this.rejectTransaction(callbackId);
        }

        return true;
    }

    /**
     * The rejection payload is a map with code and message keys. Load failures use the
     * GameSoundError codes, 3 for a load already in progress, and -999 for a blocked source.
     */
    final void sendErrorResult(String callbackId, int code, String message) {
        HashMap result = new HashMap();
        result.put("code", code);
        result.put("message", message);
        this.rejectTransactionWithResult(callbackId, result);
    }

    /**
     * Turns every "src" of the list into an absolute URL (relative ones against the page URL,
     * "local" ones into a file under the app's web folder) and checks it against the whitelist.
     */
    private boolean resolveSourceUrls(String callbackId, String apiName, String pageUrl, JSONArray list) {
        // A null list is accepted here; for music, applyTracks then fails on it and reports
        // INVALID_DATA.
        if(list != null) {
            URL baseUrl = null;
            try {
                // An unparsable page URL leaves baseUrl null, and any relative src then fails
                // below with INVALID_DATA.
                baseUrl = new URL(pageUrl);
            } catch (Exception e) {}

            for(int index = 0; index < list.length(); ++index) {
                JSONObject item = list.optJSONObject(index);
                String src = item.optString(PARAM_SRC, DEFAULT_SRC);
                String resolved;
                if(src != null && !src.isEmpty()) {
                    Uri uri = Uri.parse(src);
                    // A relative src is resolved against the page. For example, page
                    // .../game/index.html with src bgm/a.mp3 becomes .../game/bgm/a.mp3.
                    if(!uri.isAbsolute()) {
                        try {
                            uri = Uri.parse(new URL(baseUrl, src).toString());
                        } catch (Exception e) {
                            this.sendErrorResult(callbackId, GameSoundError.INVALID_DATA, "");
                            return false;
                        }
                    }

                    // Only the local scheme is remapped; http, file and other absolute schemes
                    // pass through unchanged and are left to the permission check.
                    if(!"local".equalsIgnoreCase(uri.getScheme())) {
                        resolved = uri.toString();
                    } else {
                        String localPath = UrlUtility.getNormalizedHostPath(uri);
                        if(localPath != null) {
                            File directory = this.getStorageDirectory();
                            if(directory != null) {
                                // A local URL maps to a file under the web folder of the storage
                                // directory and becomes a file URI, so BgmTrack later loads it as
                                // a file rather than a stream.
                                resolved = Uri.fromFile(new File(directory, "web/".concat(localPath))).toString();
                            } else {
                                resolved = null;
                            }
                        } else {
                            resolved = null;
                        }
                    }
                } else {
                    resolved = null;
                }

                if(resolved == null) {
                    this.sendErrorResult(callbackId, GameSoundError.INVALID_DATA, "");
                    return false;
                }

                // The check runs on the resolved form, so a relative or local src is judged by
                // where it actually points.
                if(!this.isPermitted(resolved, apiName)) {
                    this.sendErrorResult(callbackId, -999, "WHITELIST_BLOCKED");
                    return false;
                }

                try {
                    // Writing the resolved value back into the same JSON item is how the loaders
                    // receive it; a failed put is ignored and the old src is kept.
                    item.put(PARAM_SRC, resolved);
                } catch (Exception e) {}
            }
        }

        return true;
    }

    private boolean loadBgm(String callbackId, JSONObject params) {
        // The busy check comes first because BgmTrack.loadTracks silently ignores a second load,
        // and its callback would then never settle this transaction.
        if(this.bgmTrack.isLoading()) {
            this.sendErrorResult(callbackId, 3, "");
            return true;
        }

        // getUrl may return null before any page has loaded, and that case is rejected as invalid
        // data.
        String pageUrl = this.getWebView().getUrl();
        if(pageUrl == null) {
            this.sendErrorResult(callbackId, GameSoundError.INVALID_DATA, "");
            return true;
        }

        URL baseUrl = null;
        try {
            baseUrl = new URL(pageUrl);
        } catch (Exception e) {}

        if(baseUrl == null) {
            this.sendErrorResult(callbackId, GameSoundError.INVALID_DATA, "");
            return true;
        }

        // resolveSourceUrls changes the list in place before it reaches the loader; on a false
        // return, the error has already been sent.
        JSONArray list = params.optJSONArray("list");
        if(!this.resolveSourceUrls(callbackId, "fenmero.gamesound.loadbgm", pageUrl, list)) {
            return true;
        }

        // The listener fires on the main thread after the background load, so the transaction
        // stays open until every entry has been tried or the first failure occurs.
        this.bgmTrack.loadTracks(list, baseUrl, new LoadListener() {
            @Override
            public void onSuccess() {
                GameSound.this.resolveTransaction(callbackId);
            }

            @Override
            public void onError(int code) {
                GameSound.this.sendErrorResult(callbackId, code, "");
            }
        });
        return true;
    }

    /**
     * Follows the same steps as loadBgm, with the SE whitelist name and SeTrack as the loader.
     */
    private boolean loadSe(String callbackId, JSONObject params) {
        if(this.seTrack.isLoading()) {
            this.sendErrorResult(callbackId, 3, "");
            return true;
        }

        String pageUrl = this.getWebView().getUrl();
        if(pageUrl == null) {
            this.sendErrorResult(callbackId, GameSoundError.INVALID_DATA, "");
            return true;
        }

        URL baseUrl = null;
        try {
            baseUrl = new URL(pageUrl);
        } catch (Exception e) {}

        if(baseUrl == null) {
            this.sendErrorResult(callbackId, GameSoundError.INVALID_DATA, "");
            return true;
        }

        JSONArray list = params.optJSONArray("list");
        if(!this.resolveSourceUrls(callbackId, "fenmero.gamesound.loadse", pageUrl, list)) {
            return true;
        }

        this.seTrack.load(list, baseUrl, new LoadListener() {
            @Override
            public void onSuccess() {
                GameSound.this.resolveTransaction(callbackId);
            }

            @Override
            public void onError(int code) {
                GameSound.this.sendErrorResult(callbackId, code, "");
            }
        });
        return true;
    }

    private boolean pauseBgm(String callbackId, JSONObject params) {
        int trackNumber = params.optInt(PARAM_TRACK, DEFAULT_TRACK);
        if(this.bgmTrack.pauseTrack(trackNumber)) {
            this.resolveTransaction(callbackId);
        } else {
            this.rejectTransaction(callbackId);
        }

        return true;
    }

    private boolean playBgm(String callbackId, JSONObject params) {
        int trackNumber = params.optInt(PARAM_TRACK, DEFAULT_TRACK);
        // loop defaults to false, so a track plays once unless the page asks otherwise.
        boolean loop = params.optBoolean("loop", false);
        if(this.bgmTrack.playTrack(trackNumber, loop)) {
            this.resolveTransaction(callbackId);
        } else {
            this.rejectTransaction(callbackId);
        }

        return true;
    }

    private boolean playSe(String callbackId, JSONObject params) {
        int trackNumber = params.optInt(PARAM_TRACK, DEFAULT_TRACK);
        if(this.seTrack.play(trackNumber)) {
            this.resolveTransaction(callbackId);
        } else {
            this.rejectTransaction(callbackId);
        }

        return true;
    }

    /**
     * releaseAllBGM frees every player, unlike stopAllBGM, which only pauses and rewinds; released
     * tracks need a fresh loadBGM.
     */
    private boolean releaseAllBgm(String callbackId, JSONObject params) {
        this.bgmTrack.stopAll();
        this.resolveTransaction(callbackId);
        return true;
    }

    private boolean releaseAllSe(String callbackId, JSONObject params) {
        this.seTrack.release();
        this.resolveTransaction(callbackId);
        return true;
    }

    private boolean setBgmVolume(String callbackId, JSONObject params) {
        int trackNumber = params.optInt(PARAM_TRACK, DEFAULT_TRACK);
        // Volume is an integer percentage turned into a scale factor, so 50 gives 0.5 and a
        // missing value gives 1.0. optInt truncates decimals, and nothing is clamped here.
        float volume = params.optInt("volume", 100) / 100.0F;
        if(this.bgmTrack.setTrackVolume(trackNumber, volume)) {
            this.resolveTransaction(callbackId);
        } else {
            this.rejectTransaction(callbackId);
        }

        return true;
    }

    private boolean setSeVolume(String callbackId, JSONObject params) {
        int trackNumber = params.optInt(PARAM_TRACK, DEFAULT_TRACK);
        float volume = params.optInt("volume", 100) / 100.0F;
        if(this.seTrack.setVolume(trackNumber, volume)) {
            this.resolveTransaction(callbackId);
        } else {
            this.rejectTransaction(callbackId);
        }

        return true;
    }

    /**
     * Pauses each music track and marks it to restart from the beginning on its next playBGM.
     */
    private boolean stopAllBgm(String callbackId, JSONObject params) {
        this.bgmTrack.restartAll();
        this.resolveTransaction(callbackId);
        return true;
    }

    private boolean stopAllSe(String callbackId, JSONObject params) {
        this.seTrack.stopAll();
        this.resolveTransaction(callbackId);
        return true;
    }

    @Override
    protected final void onPause() {
        // Only music playing when the activity pauses is marked, so onResume brings back just
        // those tracks; sound effects are not touched.
        super.onPause();
        this.bgmTrack.pauseAllResumable();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        this.bgmTrack.resumeAll();
    }

    /**
     * These codes are passed to LoadListener.onError and sent as the code field of load
     * rejections.
     */
    public static class GameSoundError {
       public static final int NO_ERROR = 0;
       public static final int INVALID_DATA = 1;
       public static final int ILLEGAL_TRACK = 2;
    }
}
