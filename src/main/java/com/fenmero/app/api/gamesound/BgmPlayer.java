/*
 * Wraps one MediaPlayer for a background music slot, loads it from a local file or a URL, and
 * keeps two flags that shape the next start. pause(true) marks a track that was really playing as
 * resumable, so resume() restarts only those tracks. pauseToRestart() makes the next playLooped()
 * rewind to the beginning. resume, playLooped and release clear both flags afterwards, so a mark
 * applies to one later call only.
 */
package com.fenmero.app.api.gamesound;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class BgmPlayer {
   private MediaPlayer mediaPlayer;
   private boolean restartOnPlay;
   private boolean resumable;

   final void resume() {
      if(this.mediaPlayer != null && this.resumable) {
         if(this.restartOnPlay) {
            this.mediaPlayer.seekTo(0);
         }

         this.mediaPlayer.start();
      }

      this.restartOnPlay = false;
      this.resumable = false;
   }

   final void setVolume(float volume) {
      if(this.mediaPlayer != null) {
         this.mediaPlayer.setVolume(volume, volume);
      }

   }

   /**
    * The old player is released first, so a failed load leaves the slot without its previous
    * track. prepare() blocks until the source is ready, which is why BgmTrack runs loads off the
    * main thread.
    */
   final void loadFile(File file) throws IOException {
      this.release();
      this.mediaPlayer = new MediaPlayer();
      try (FileInputStream input = new FileInputStream(file)) {
         this.mediaPlayer.setDataSource(input.getFD());
      }
      this.mediaPlayer.prepare();
   }

   final void loadUrl(String url) throws IOException {
      this.release();
      this.mediaPlayer = new MediaPlayer();
      this.mediaPlayer.setDataSource(url);
      this.mediaPlayer.prepare();
   }

   final void pause(boolean resumable) {
      // Pausing a track that is not playing clears resumable, so resume() will not start a track
      // that was silent before the pause.
      if(this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
         this.mediaPlayer.pause();
         this.resumable = resumable;
      } else {
         this.resumable = false;
      }

      this.restartOnPlay = false;
   }

   final void release() {
      if(this.mediaPlayer != null) {
         if(this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
         }

         // Resetting before release returns the player to idle. Nulling the field turns later
         // calls into no-ops until the next load.
         this.mediaPlayer.reset();
         this.mediaPlayer.release();
         this.mediaPlayer = null;
      }

      this.restartOnPlay = false;
      this.resumable = false;
   }

   final void playLooped(boolean looping) {
      // A call on a track that is already playing changes neither its position nor its looping,
      // but it still clears the flags.
      if(this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
         if(this.restartOnPlay) {
            this.mediaPlayer.seekTo(0);
         }

         this.mediaPlayer.setLooping(looping);
         this.mediaPlayer.start();
      }

      this.restartOnPlay = false;
      this.resumable = false;
   }

   final void pauseToRestart() {
      if(this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
         this.mediaPlayer.pause();
      }

      this.restartOnPlay = true;
      this.resumable = false;
   }
}
