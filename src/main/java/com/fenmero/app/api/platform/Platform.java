/*
 * ApiBase subclass that only hands its Context to the base constructor.
 */
package com.fenmero.app.api.platform;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

public class Platform extends ApiBase {
    public Platform(Context context) {
        super(context);
    }
}
