/*
 * Callback a track loader uses to report a finished load or its error code.
 */
package com.fenmero.app.api.gamesound;

public interface LoadListener {
    void onSuccess();

    void onError(int code);
}
