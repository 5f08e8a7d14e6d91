package com.fenmero.app.ui.views;

import android.content.Context;

/**
 * Signature for View objects that display ads
 */

public interface IAdsView {
    void initialize(Context context);
    /**
     * Paired resume and pause hooks; this type enforces no ordering.
     */
    void onResume();
    void onPause();
}
