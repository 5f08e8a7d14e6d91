package com.fenmero.app.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.contents.Whitelist$WhitelistScope;
import com.fenmero.app.ui.fragments.WebViewFragment;

class BaseAppActivity$3 extends BroadcastReceiver
{
    final BaseAppActivity activity;

    BaseAppActivity$3(BaseAppActivity baseappactivity)
    {
        activity = baseappactivity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if(!"com.fenmero.intent.action.LAUNCHER".equals(s))
        {
            if("com.fenmero.intent.action.CLOSE_LAUNCHER".equals(s))
            {
                BaseAppActivity baseappactivity = activity;
                if(BaseAppActivity$LaunchMode.LAUNCHER == baseappactivity.launchMode)
                {
                    activity.finish();
                    return;
                }
            } else
            {
                if("com.fenmero.intent.action.FIRST_TAB".equals(s))
                {
                    BaseAppActivity.handleLoadUrlIntent(activity, intent);
                    return;
                }
                if("com.fenmero.intent.action.OTHER_TAB".equals(s))
                {
                    BaseAppActivity.handleLoadUrlIntent(activity, intent);
                    return;
                }
                if("com.fenmero.intent.action.TAB_BADGE".equals(s))
                {
                    BaseAppActivity.handleTabBadgeIntent(activity, intent);
                    return;
                }
                if("com.fenmero.intent.action.TAB_FOLDER".equals(s))
                {
                    BaseAppActivity.handleTabFolderIntent(activity, intent);
                    return;
                }
                if("com.fenmero.intent.action.LOAD_URL".equals(s))
                {
                    BaseAppActivity baseappactivity1 = activity;
                    if(BaseAppActivity$LaunchMode.LAUNCHER == baseappactivity1.launchMode)
                    {
                        activity.finish();
                        return;
                    }
                    WebViewFragment webviewfragment = activity.getWebViewFragment();
                    if(webviewfragment != null)
                    {
                        String s1 = intent.getStringExtra("url");
                        Whitelist whitelist = ContentsManager.getInstance().getCurrentContents(activity).getWhitelist();
                        if(whitelist != null && whitelist.isAllowedInScope(s1, Whitelist$WhitelistScope.SCOPE_LAUNCH_URL))
                        {
                            webviewfragment.loadUrl(s1);
                            return;
                        }
                    }
                }
            }
        }
    }
}
