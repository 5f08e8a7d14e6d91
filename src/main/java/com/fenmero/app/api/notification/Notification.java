/*
 * ApiBase subclass whose constructor only forwards its Context to the base class.
 */
package com.fenmero.app.api.notification;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

public class Notification extends ApiBase {
    public Notification(Context context) {
        super(context);
    }
}
