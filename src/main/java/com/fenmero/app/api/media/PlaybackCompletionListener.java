/*
 * Relays the native player's completion callback to onPlaybackFinished on the MediaPlayer API
 * object it was created for.
 */
package com.fenmero.app.api.media;

class PlaybackCompletionListener implements android.media.MediaPlayer.OnCompletionListener {
    PlaybackCompletionListener(MediaPlayer player) {
        this.owner = player;
    }

    @Override
    public final void onCompletion(android.media.MediaPlayer mediaPlayer) {
        MediaPlayer.notifyPlaybackFinished(this.owner);
    }

    final MediaPlayer owner;
}
