/*
 * Base application class that loads the "fenmero" native library when the class is first loaded.
 * In onCreate it prepares shared services in a fixed order: settings migration, lifecycle observer
 * registration, the connectivity receiver, the contents manager, the addon manager, then the API
 * manager. onTerminate shuts the API manager down, notifies the addon manager and unregisters the
 * observer. Listener registration calls are forwarded to the single ActivityLifecycleObserver
 * owned by this instance.
 */
package com.fenmero.app;

import android.app.ActivityManager;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.fenmero.app.addon.core.AddonManager;
import com.fenmero.app.api.core.ApiManager;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.receivers.ConnectivityChangeReceiver;

import java.util.List;

//
// ベースアプリケーションエントリ（アプリを起動した際に最初に処理されるエントリポイントとなるクラス）のベースクラス
//

public class BaseApplication extends LivepassApplication implements IFenmeroApplication {

    private final ActivityLifecycleObserver lifecycleObserver = new ActivityLifecycleObserver();
    private AddonManager addonManager;

    // アプリ初期化済みフラグ
    private boolean initialized = false;

    // ネイティブライブラリをロードする
    static {
        try {
            // SecurityException and UnsatisfiedLinkError are swallowed, so the app still starts
            // when the library cannot be loaded.
            System.loadLibrary("fenmero");
        } catch (SecurityException e) {
            /* ignore */
        } catch (UnsatisfiedLinkError e) {
            /* ignore */
        }
    }

    // アプリ初期化フラグの設定
    @Override
    public void setInitialized(boolean val) {
        // Plain field with no synchronization; besides its initializer, it is written only through
        // this setter.
        initialized = val;
    }

    // アイコンリソースIDをサブクラスに提供する
    @Override
    public int getLauncherIconResId() {
        // getIdentifier looks the mipmap up by name and returns 0 when no such resource exists.
        return getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
    }

    // アプリ初期化済みフラグの取得
    @Override
    public boolean isInitialized() {
        return initialized;
    }

	@Override
	public void removeLifecycleListener(ActivityLifecycleListener listener) {
		lifecycleObserver.removeListener(listener);
	}

    // ステータスバーアイコンリソースIDをサブクラスに提供する
    @Override
    public int getStatusBarIconResId() {
        return getResources().getIdentifier("ic_status_bar", "mipmap", getPackageName());
    }

	@Override
	public void addLifecycleListener(ActivityLifecycleListener listener) {
		lifecycleObserver.addListener(listener);
	}

	@Override
	public long getSplashScreenTimeoutMsec() {
		// Constant one second taken from the build config.
		return FenmeroBuildConfig.SPLASH_SCREEN_TIMEOUT_MSEC;
	}

    @Override
    public void onCreate() {
        // super.onCreate runs first, so the parent Application setup is complete before any
        // managers start.
        super.onCreate();

		// 実行中プロセスの一覧から自プロセスを検索する
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (am != null) {
			int pid = android.os.Process.myPid();
			List<ActivityManager.RunningAppProcessInfo> run_process_list = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo run_process : run_process_list) {
				if (pid == run_process.pid) {
					break;
				}
			}
		}

		// USER_SETTINGからのSharedPreferences（設定値）の移行処理を行なう
		BaseAppPreferences.getInstance().migrateUserSettings(this);

		// アプリのライフサイクルイベントを管理するオブザーバをコールバックに登録する
		registerActivityLifecycleCallbacks(lifecycleObserver);

		// イベントレシーバーの登録
		registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// コンテンツマネージャ初期化・構成
		// - コンテンツ構成
		ContentsManager.getInstance().init(this);
		// - アドオンマネージャ初期化
		addonManager = AddonManager.getSharedInstance();
		// addonManager is kept so that onTerminate can reach the same instance; onTerminate
		// therefore assumes onCreate has already run.
		addonManager.onApplicationCreate(this);

		// JS.API初期化
		ApiManager.getInstance().init(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		// JS.API終了処理
		ApiManager.getInstance().shutdown(this);

		// アドオンマネージャ操作
		addonManager.onApplicationTerminate(this);

		// ライフサイクルリスナを解除
		unregisterActivityLifecycleCallbacks(lifecycleObserver);
	}

}
