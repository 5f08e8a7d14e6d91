/*
 * ApiBase subclass that only hands its Context to the base constructor.
 */
package com.fenmero.app.api.bluetooth;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

public class Bluetooth extends ApiBase {
    public Bluetooth(Context context) {
        super(context);
    }
}
