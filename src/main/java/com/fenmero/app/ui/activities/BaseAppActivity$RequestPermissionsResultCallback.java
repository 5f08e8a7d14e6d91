package com.fenmero.app.ui.activities;

public interface BaseAppActivity$RequestPermissionsResultCallback
{

    public abstract void onRequestPermissionsResult(BaseAppActivity baseappactivity, String permissions[], int grantResults[]);
}
