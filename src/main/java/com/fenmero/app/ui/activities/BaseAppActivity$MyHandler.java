package com.fenmero.app.ui.activities;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class BaseAppActivity$MyHandler extends Handler
{
    private final WeakReference activityRef;

    BaseAppActivity$MyHandler(BaseAppActivity activity)
    {
        activityRef = new WeakReference(activity);
    }

    public final void handleMessage(Message message)
    {
        BaseAppActivity activity = (BaseAppActivity)activityRef.get();
        if(activity == null)
            return;
        int i = message.what;
    }
}
