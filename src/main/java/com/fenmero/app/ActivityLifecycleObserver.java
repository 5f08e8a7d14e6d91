/*
 * Detects when the app as a whole moves between foreground and background by counting started
 * activities. The first start (count 0 to 1) calls onForeground on each live listener, and a stop
 * that brings the count back to 0 calls onBackground, each with the activity involved; status
 * follows the same transitions. Listeners are held through weak references, so registering does
 * not keep them alive, and cleared references are skipped rather than removed.
 */
package com.fenmero.app;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

//
// バックグラウンド, フォアグラウンド状態, およびそれへの移行を検出するための
// Activityのライフサイクルオブザーバ
//
class ActivityLifecycleObserver implements android.app.Application.ActivityLifecycleCallbacks {

	private AppStatus status = AppStatus.BOOTING;
	private final AtomicInteger startedActivityCount = new AtomicInteger();
	/**
	 * A synchronized list still needs manual locking while it is iterated, which is why every loop
	 * below holds the list's monitor.
	 */
	private final List listeners = Collections.synchronizedList(new ArrayList());

	final void addListener(ActivityLifecycleListener listener) {
		// Null is ignored; adding the same listener twice yields two callbacks, and removeListener
		// then drops both entries.
		if (listener == null) return;

		synchronized (listeners) {
			listeners.add(new WeakReference(listener));
		}
	}

	final void removeListener(ActivityLifecycleListener listener) {
		if (listener == null) return;

		synchronized (listeners) {
			// Matches are collected first and removed afterwards so the list is not modified while
			// it is being iterated.
			ArrayList removeList = new ArrayList();
			for (Object l : listeners) {
				WeakReference apcListener = (WeakReference)l;
				if (apcListener.get() == listener) {
					removeList.add(apcListener);
				}
			}
			for (Object l : removeList) {
				listeners.remove(l);
			}
		}
	}

	@Override
	final public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	final public void onActivityStarted(Activity activity) {
		if (1 == startedActivityCount.incrementAndGet()) {
			status = AppStatus.FOREGROUND_JUST_SHOWN;

			synchronized (listeners) {
				for (Object l : listeners) {
					WeakReference apcListener = (WeakReference)l;
					ActivityLifecycleListener listener = (ActivityLifecycleListener)apcListener.get();
					if (listener != null) {
						listener.onForeground(activity);
					}
				}
			}

		} else if (1 < startedActivityCount.get()) {
			status = AppStatus.FOREGROUND;
		}
	}

	@Override
	final public void onActivityResumed(Activity activity) {
	}

	@Override
	final public void onActivityPaused(Activity activity) {
	}

	@Override
	final public void onActivityStopped(Activity activity) {
		if (0 == startedActivityCount.decrementAndGet()) {
			status = AppStatus.BACKGROUND;

			synchronized (listeners) {
				for (Object l : listeners) {
					WeakReference apcListener = (WeakReference)l;
					ActivityLifecycleListener listener = (ActivityLifecycleListener)apcListener.get();
					if (listener != null) {
						listener.onBackground(activity);
					}
				}
			}
		}
	}

	@Override
	final public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	final public void onActivityDestroyed(Activity activity) {
	}

	enum AppStatus {
		BOOTING,
		FOREGROUND_JUST_SHOWN,
		FOREGROUND,
		BACKGROUND
	}
}
