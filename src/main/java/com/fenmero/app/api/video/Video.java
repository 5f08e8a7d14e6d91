/*
 * Plays a video requested by the web page in a native VideoView laid over the page, then settles
 * the page's transaction when playback ends. play checks the source against the whitelist,
 * converts the page's box into device pixels, inflates the video layout into the shared layer and
 * keeps the transaction id in callbackId. Playback starts only in onPrepared. onCompletion
 * resolves the kept transaction, while onError or stop rejects it, and each then calls resetPlayer
 * to tear the views down and hide the layer. A non-null videoView marks a video as active, so a
 * second play is rejected while one is running.
 */
package com.fenmero.app.api.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.fenmero.app.AppResources;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.Whitelist;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Video API. Plays video with a VideoView control in a separate layer.
 */
public class Video extends ApiBase implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Inflated layout that holds the VideoView; play adds it to parentLayout and resetPlayer
     * removes it.
     */
    private RelativeLayout videoContainer;
    private VideoView videoView;
    private MediaController mediaController;
    private RelativeLayout parentLayout;
    /**
     * Transaction id of the play call still waiting for an outcome; resetPlayer clears it, so the
     * outcome is reported once.
     */
    private String callbackId;

    public Video(Context context) {
        super(context);
        registerMethod("play", this::play);
        registerMethod("stop", this::stop);
    }

    /**
     * Steps run in an order that needs each reference still set: pause and detach the controller
     * while videoView is known, remove the container from the layer before dropping it, then hide
     * the layer. Every step checks for null first, so this also works after a partial setup.
     */
    private void resetPlayer() {

        if (this.videoView != null) {
            if (videoView.isPlaying()) {
                this.videoView.pause();
            }
            this.videoView.setMediaController(null);
            this.videoView = null;
        }

        this.mediaController = null;

        if (this.videoContainer != null) {
            if (this.parentLayout != null) {
                this.parentLayout.removeView(this.videoContainer);
            }
            this.videoContainer = null;
        }

        if (this.parentLayout != null) {
            this.parentLayout.setVisibility(View.GONE);
        }
        this.callbackId = null;
    }

    private boolean play(String txId, JSONObject arguments) {

        // If there is a video running, reject the request.
        if (this.videoView != null) {
            rejectTransaction(txId);
            return true;
        }

        // Without web contents the call returns false and leaves the transaction unsettled.
        if (getWebContents() == null) {
            return false;
        }

        String src = arguments.optString("src");
        int clientWidth = arguments.optInt("clientWidth");
        int clientHeight = arguments.optInt("clientHeight");
        int top = arguments.optInt("top");
        int left = arguments.optInt("left");
        int width = arguments.optInt("width");
        int height = arguments.optInt("height");
        boolean control = arguments.optBoolean("control");

        Uri uri = getContentUri(src);
        Whitelist whitelist = getWhitelist();
        if (uri == null || !whitelist.isAllowed(uri.toString(),
                "fenmero.video.play")) {
            // Whitelist error
            rejectTransactionWithResult(txId, "WHITELIST_BLOCKED");
            return true;
        }

        // clientWidth is the divisor of the scale ratio below, so zero or a missing value (optInt
        // gives 0) is rejected here.
        if (clientWidth <= 0) {
            rejectTransaction(txId);
            return true;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;

        // Scale the web page coordinates to device pixels.
        float ratio = ((float) deviceWidth) / clientWidth;
        // Adding 0.5 before truncating rounds to the nearest pixel. With deviceWidth 1080 and
        // clientWidth 720 the ratio is 1.5, so a width of 101 becomes 151.5 + 0.5 = 152.
        top = (int) ((top * ratio) + 0.5f);
        left = (int) ((left * ratio) + 0.5f);
        width = (int) ((width * ratio) + 0.5f);
        height = (int) ((height * ratio) + 0.5f);

        this.parentLayout = (RelativeLayout) ((Activity) context).findViewById(AppResources.id.fenmeroLayerLayout);
        if (parentLayout == null) {
            rejectTransaction(txId);
            return true;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false gives the view RelativeLayout params from the
        // parent without adding it yet, which lets the margins below place it at left and top.
        this.videoContainer = (RelativeLayout) inflater.inflate(AppResources.layout.fenmero_view_video_api, this.parentLayout, false);
        if (this.videoContainer == null) {
            rejectTransaction(txId);
            return true;
        }
        ViewGroup.LayoutParams params = this.videoContainer.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
            lp.setMargins(left, top, 0, 0);
        }
        params.width = width;
        params.height = height;

        this.parentLayout.addView(this.videoContainer, params);

        this.videoView = (VideoView) videoContainer.findViewById(AppResources.id.fenmero_video_api_view);
        if (this.videoView == null) {
            this.videoContainer = null;
            rejectTransaction(txId);
            return true;
        }

        // The listeners are set before setVideoURI so that preparation or an early error reaches
        // this object.
        this.videoView.setOnPreparedListener(this);
        this.videoView.setOnErrorListener(this);
        this.videoView.setOnCompletionListener(this);

        this.videoView.setVideoURI(uri);

        this.mediaController = null;
        if (control) {
            this.mediaController = new MediaController(this.context);
            this.videoView.setMediaController(this.mediaController);
        }

        parentLayout.setVisibility(View.VISIBLE);

        // Set only after every check above has passed, so a rejected request leaves callbackId
        // unset.
        this.callbackId = txId;

        return true;
    }

    private boolean stop(String txId, JSONObject arguments) {
        if (this.videoView == null) {
            rejectTransaction(txId);
            return true;
        }
        // Stops the player first, then rejects the waiting play transaction with code CANCELED
        // before resetPlayer clears callbackId.
        videoView.stopPlayback();
        if (this.callbackId != null) {
            HashMap<String, Object> error = new HashMap<String, Object>();
            error.put("code", "CANCELED");
            rejectTransactionWithResult(this.callbackId, error);
        }
        resetPlayer();

        return true;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (this.callbackId != null) {
            resolveTransaction(this.callbackId);
        }
        resetPlayer();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        if (this.callbackId != null) {
            HashMap<String, Object> error = new HashMap<String, Object>();
            error.put("code", "NOT_FOUND_ERR");
            rejectTransactionWithResult(this.callbackId, error);
        }
        resetPlayer();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the transaction is not settled twice.
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // Playback begins here rather than in play because the media is ready only once this
        // callback fires.
        this.videoView.start();
        if (this.mediaController != null) {
            this.mediaController.show();
        }
    }
}
