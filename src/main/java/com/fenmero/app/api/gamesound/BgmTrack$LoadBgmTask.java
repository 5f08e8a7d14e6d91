package com.fenmero.app.api.gamesound;

import android.os.AsyncTask;

import java.net.URL;

import org.json.JSONArray;

class BgmTrack$LoadBgmTask extends AsyncTask {
   private final BgmTrack track;
   private final JSONArray tracks;
   private final URL baseUrl;
   private final LoadListener listener;

   BgmTrack$LoadBgmTask(BgmTrack track, JSONArray tracks, URL baseUrl, LoadListener listener) {
      this.track = track;
      this.tracks = tracks;
      this.baseUrl = baseUrl;
      this.listener = listener;
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      return Integer.valueOf(BgmTrack.applyTracks(this.track, this.tracks, this.baseUrl));
   }

   @Override
   protected final void onPostExecute(Object value) {
      Integer result = (Integer)value;
      BgmTrack.onLoadFinished(this.track, result, this.listener);
   }
}
