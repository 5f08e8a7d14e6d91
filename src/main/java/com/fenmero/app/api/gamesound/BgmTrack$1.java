package com.fenmero.app.api.gamesound;

class BgmTrack$1 {}
