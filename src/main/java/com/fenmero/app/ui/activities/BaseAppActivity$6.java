package com.fenmero.app.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BaseAppActivity$6 extends BroadcastReceiver
{
    final BaseAppActivity activity;

    BaseAppActivity$6(BaseAppActivity baseappactivity)
    {
        activity = baseappactivity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if("com.fenmero.intent.action.ALERT_DIALOG_BUTTON_PRESSED".equals(intent.getAction()))
        {
            String s = intent.getStringExtra("PARAM_TAG");
            int i = intent.getIntExtra("PARAM_BUTTON", -1);
            if("contents_update".equals(s))
            {
                if(i == 0)
                    activity.stopContentsUpdateCheck();
                else
                if(i == 1)
                    activity.startContentsUpdate();
            } else
            if("terminate_application".equals(s))
            {
                if(i == 1)
                    activity.finish();
                return;
            }
        }
    }
}
