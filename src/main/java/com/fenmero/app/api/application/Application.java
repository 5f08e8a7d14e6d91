/*
 * ApiBase subclass that passes its Context to the base constructor and offers a static hook taking
 * a Context and an ApiManager.
 */
package com.fenmero.app.api.application;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.api.core.ApiManager;

public class Application extends ApiBase {
    public Application(Context context) {
        super(context);
    }

    public static void onApplicationCreate(Context context, ApiManager manager) {
    }
}
