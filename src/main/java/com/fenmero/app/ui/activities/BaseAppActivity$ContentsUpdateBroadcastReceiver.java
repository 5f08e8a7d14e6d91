package com.fenmero.app.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmero.app.contents.ContentsUpdateService;

class BaseAppActivity$ContentsUpdateBroadcastReceiver extends BroadcastReceiver
{
    final BaseAppActivity activity;

    BaseAppActivity$ContentsUpdateBroadcastReceiver(BaseAppActivity baseappactivity)
    {
        activity = baseappactivity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE.equals(s))
            BaseAppActivity.handleContentsUpdateBroadcast(activity, intent);
    }
}
