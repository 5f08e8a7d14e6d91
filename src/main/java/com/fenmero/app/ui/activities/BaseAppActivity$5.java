package com.fenmero.app.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmero.app.ui.fragments.WebViewFragment;

class BaseAppActivity$5 extends BroadcastReceiver
{
    final BaseAppActivity activity;

    BaseAppActivity$5(BaseAppActivity baseappactivity)
    {
        activity = baseappactivity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if("ACTION_GCM_REGISTRATION_TOKEN_RECEIVED".equals(intent.getAction()))
        {
            BaseAppActivity baseappactivity = activity;
            baseappactivity.getClass();
            String s = intent.getStringExtra("REGISTRATION_TOKEN");
            if(s != null)
            {
                WebViewFragment webviewfragment = activity.getWebViewFragment();
                if(webviewfragment != null)
                    webviewfragment.evaluateScript(s);
            }
        }
    }
}
