package com.fenmero.app.ui.activities;

enum BaseAppActivity$ScreenState
{
    BOOT_SCREEN(0),
    SPLASH_SCREEN(1),
    MAIN_SCREEN(2);

    final int value;

    private BaseAppActivity$ScreenState(int i)
    {
        value = i;
    }

    public static BaseAppActivity$ScreenState[] copyOfValues()
    {
        return (BaseAppActivity$ScreenState[])values().clone();
    }
}
