package com.fenmero.app.api.gamesound;

public interface LoadListener {}
