package com.fenmero.app.api.gamesound;

class GameSound$2 implements LoadListener {
   final GameSound sound;
   final String callbackId;

   GameSound$2(GameSound sound, String callbackId) {
      this.sound = sound;
      this.callbackId = callbackId;
   }
}
