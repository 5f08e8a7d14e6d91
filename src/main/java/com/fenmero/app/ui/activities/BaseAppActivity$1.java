package com.fenmero.app.ui.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenmero.app.contents.ContentsUpdateService$ServiceBinder;

class BaseAppActivity$1 implements ServiceConnection
{
    final BaseAppActivity activity;

    BaseAppActivity$1(BaseAppActivity baseappactivity)
    {
        activity = baseappactivity;
    }

    public final void onBindingDied(ComponentName componentname)
    {
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        ContentsUpdateService$ServiceBinder rfcontentsupdateservice_servicebinder = (ContentsUpdateService$ServiceBinder)ibinder;
        activity.contentsUpdateBinder = rfcontentsupdateservice_servicebinder;
        BaseAppActivity.resumeStartup(activity);
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.contentsUpdateBinder = null;
    }
}
