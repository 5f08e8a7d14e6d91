package com.fenmero.app.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmero.app.ui.fragments.WebViewFragment;

class BaseAppActivity$4 extends BroadcastReceiver
{
    final BaseAppActivity activity;

    BaseAppActivity$4(BaseAppActivity baseappactivity)
    {
        activity = baseappactivity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("android.intent.action.BATTERY_CHANGED".equals(s))
        {
            BaseAppActivity baseappactivity = activity;
            WebViewFragment webviewfragment = baseappactivity.getWebViewFragment();
            if(webviewfragment != null)
            {
                int i = intent.getIntExtra("level", 0);
                int j = intent.getIntExtra("plugged", 0);
                // plugged into AC, USB or wireless charger
                boolean flag;
                if(1 == j || 2 == j || 4 == j)
                    flag = true;
                else
                    flag = false;
                webviewfragment.scrollWebViewTo(i, flag);
                return;
            }
        } else
        {
            if("android.intent.action.BATTERY_LOW".equals(s))
            {
                activity.getClass();
                return;
            }
            if("android.intent.action.BATTERY_OKAY".equals(s))
            {
                activity.getClass();
                return;
            }
            if("android.intent.action.ACTION_POWER_CONNECTED".equals(s))
            {
                activity.getClass();
                return;
            }
            if("android.intent.action.ACTION_POWER_DISCONNECTED".equals(s))
            {
                activity.getClass();
                return;
            }
            if("android.intent.action.POWER_USAGE_SUMMARY".equals(s))
            {
                activity.getClass();
                return;
            }
        }
    }
}
