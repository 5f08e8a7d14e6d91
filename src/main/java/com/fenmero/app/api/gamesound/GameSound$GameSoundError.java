package com.fenmero.app.api.gamesound;

public class GameSound$GameSoundError {
   public static final int NO_ERROR = 0;
   public static final int INVALID_DATA = 1;
   public static final int ILLEGAL_TRACK = 2;
}
