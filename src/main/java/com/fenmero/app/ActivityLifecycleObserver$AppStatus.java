package com.fenmero.app;

enum ActivityLifecycleObserver$AppStatus {
	BOOTING,
	FOREGROUND_JUST_SHOWN,
	FOREGROUND,
	BACKGROUND
}
