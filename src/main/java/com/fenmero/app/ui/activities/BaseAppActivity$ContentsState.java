package com.fenmero.app.ui.activities;

enum BaseAppActivity$ContentsState
{
    CONTENTS_STATE_NOT_LOADED(0),
    CONTENTS_STATE_CHECK_NEW_VERSION(1),
    CONTENTS_STATE_DOWNLOAD(2),
    CONTENTS_STATE_DECRYPT(3),
    CONTENTS_STATE_EXTRACTING(4),
    CONTENTS_STATE_VALIDATION(5),
    CONTENTS_STATE_LOADED(6),
    CONTENTS_STATE_RUNNING(7);

    public final int value;

    private BaseAppActivity$ContentsState(int i)
    {
        value = i;
    }

    public static BaseAppActivity$ContentsState[] copyOfValues()
    {
        return (BaseAppActivity$ContentsState[])values().clone();
    }
}
