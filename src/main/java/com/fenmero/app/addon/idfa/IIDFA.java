/*
 * Addon contract, named by NAME, for reading the device's advertising id.
 */
package com.fenmero.app.addon.idfa;

import android.content.Context;

import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for the Advertising addon.
 */
public interface IIDFA extends IFenmeroAddon {

    public static final String NAME = "AdvertisingIdSupport";

    /**
     * Returns the id directly rather than through a callback.
     */
    public String getAdvertisingId(Context context);

}
