/*
 * Exposes an API object that only passes its context up to ApiBase.
 */
package com.fenmero.app.api.contents;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

public class Contents extends ApiBase {
    public Contents(Context context) {
        super(context);
    }
}
