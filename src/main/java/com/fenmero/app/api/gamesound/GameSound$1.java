package com.fenmero.app.api.gamesound;

class GameSound$1 implements LoadListener {
   final GameSound sound;
   final String callbackId;

   GameSound$1(GameSound sound, String callbackId) {
      this.sound = sound;
      this.callbackId = callbackId;
   }
}
