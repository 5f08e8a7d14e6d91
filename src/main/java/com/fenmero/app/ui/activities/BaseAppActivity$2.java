package com.fenmero.app.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

class BaseAppActivity$2 extends BroadcastReceiver
{
    final BaseAppActivity activity;

    BaseAppActivity$2(BaseAppActivity baseappactivity)
    {
        activity = baseappactivity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.fenmero.intent.action.SHOW_FILE_CHOOSER".equals(s))
        {
            Parcelable parcelable = intent.getParcelableExtra("intent");
            activity.startActivityForResult((Intent)parcelable, 65535);
        }
    }
}
