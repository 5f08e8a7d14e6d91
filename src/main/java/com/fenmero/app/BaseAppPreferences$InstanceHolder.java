package com.fenmero.app;

final class BaseAppPreferences$InstanceHolder {

	static final BaseAppPreferences instance = new BaseAppPreferences();
}
