package com.fenmero.app;

import android.app.Activity;

/**
 * AppcationのActivityのライフサイクルイベントを受け取るリスナ
 */
public interface ActivityLifecycleListener {

	/**
	 * アプリがバックグラウンドになった場合に呼び出される
	 * @param activity アプリがバックグランドになる時にアクティブだったActivity
	 */
	void onBackground(Activity activity);

	/**
	 * アプリがフォアグラウンドになった場合に呼び出される
	 * @param activity アプリがフォアグラウンドになる時にアクティブだったActivity
	 */
	void onForeground(Activity activity);
}
