package com.fenmero.app.addon.googlecloudmessaging;

import android.content.Context;

import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for the Google Cloud Messaging addon.
 */
public interface IGoogleCloudMessaging extends IFenmeroAddon {

    public static final String NAME = "googleCloudMessaging";

    /**
     * Returns nothing, so no registration result comes back through this interface.
     */
    public void createRegistrationTask(Context context);

}
