/*
 * Hosts web contents inside fragments and drives startup: a splash screen runs until the
 * application reports it is initialized, then contents are checked, downloaded, extracted and
 * loaded with the help of a bound ContentsUpdateService. The service reports progress through
 * local broadcasts, and the static handle...Broadcast methods turn those reports into steps of the
 * contentsState machine. Depending on the contents config, loadContents builds one WebViewFragment
 * under a single container tag or one fragment per native tab. The flags started and resumed gate
 * every fragment transaction and dialog, while currentTabIndex selects which fragment receives
 * forwarded events. Startup runs in a fixed order: onStart sets started and binds the service, and
 * the service connection then calls showSplashScreen or checkForContentsUpdate.
 */
package com.fenmero.app.ui.activities;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.IFenmeroApplication;
import com.fenmero.app.R;
import com.fenmero.app.addon.core.AddonManager;
import com.fenmero.app.addon.core.IFenmeroAddon;
import com.fenmero.app.addon.googleplayservices.IGooglePlayServices;
import com.fenmero.app.addon.googleplayservices.ISecurityProviderUpdater;
import com.fenmero.app.addon.googleplayservices.SecurityProviderUpdaterListener;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.api.core.ApiKeyEvent;
import com.fenmero.app.api.core.ApiManager;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.contents.TabBarItem;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.network.NetworkConnectivityCallback;
import com.fenmero.app.network.NetworkConnectivityManager;
import com.fenmero.app.notification.BaseAppNotification;
import com.fenmero.app.ui.fragments.AlertDialogFragment;
import com.fenmero.app.ui.fragments.ContentsLoaderFragment;
import com.fenmero.app.ui.fragments.SplashScreenFragment;
import com.fenmero.app.ui.fragments.WebViewFragment;
import com.fenmero.app.ui.views.AdsView;
import com.fenmero.app.ui.views.IAdsView;
import com.fenmero.app.ui.views.NativeTabBarView;
import com.fenmero.app.ui.views.NavigationBarView;
import com.fenmero.app.utilities.PermissionUtility;
import com.fenmero.app.utilities.UrlUtility;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Besides being the activity, the class receives navigation bar buttons, native tab selections,
 * security provider updater results and connectivity changes, and forwards most of them to the
 * WebViewFragment returned by getWebViewFragment.
 */
public class BaseAppActivity extends AppCompatActivity implements
		View.OnSystemUiVisibilityChangeListener,
		NavigationBarView.OnNavigationBarItemClickListener,
		NativeTabBarView.OnNativeTabBarButtonClickListener,
		SecurityProviderUpdaterListener,
		NetworkConnectivityCallback {
	
	/**
	 * Intent to start the BaseAppActivity in LAUNCHER mode.
	 */
	public static final String INTENT_ACTION_LAUNCHER = "com.fenmero.intent.action.LAUNCHER";

	/**
	 * Intent to start the BaseAppActivity in FIRST_TAB mode.
	 */
	public static final String INTENT_ACTION_FIRST_TAB = "com.fenmero.intent.action.FIRST_TAB";

	/**
	 * Intent to start the BaseAppActivity in OTHER_TAB mode.
	 */
	public static final String INTENT_ACTION_OTHER_TAB = "com.fenmero.intent.action.OTHER_TAB";

	/**
	 * Intent to close a BaseAppActivity started in LAUNCHER mode.
	 */
	public static final String INTENT_ACTION_CLOSE_LAUNCHER = "com.fenmero.intent.action.CLOSE_LAUNCHER";

	/**
	 * Intent to notify badge number changes of a tab item of a native TabBar.
	 */
	public static final String INTENT_ACTION_SET_TAB_BADGE = "com.fenmero.intent.action.TAB_BADGE";

	/**
	 * Intent to notify current folders of a tab item of a native TabBar.
	 */
	public static final String INTENT_ACTION_SET_TAB_FOLDER = "com.fenmero.intent.action.TAB_FOLDER";

	/**
	 * Intent to load a URL.
	 */
	public static final String INTENT_ACTION_LOAD_URL = "com.fenmero.intent.action.LOAD_URL";

	/**
	 * Intent to invoke a file chooser.
	 */
	public static final String INTENT_ACTION_SHOW_FILE_CHOOSER = "com.fenmero.intent.action.SHOW_FILE_CHOOSER";

	/**
	 * Action that registrationTokenReceiver matches; the token itself arrives in the
	 * INTENT_STRING_EXTRA_REGISTRATION_TOKEN extra.
	 */
	public static final String ACTION_GCM_REGISTRATION_TOKEN_RECEIVED = "ACTION_GCM_REGISTRATION_TOKEN_RECEIVED";
	/**
	 * When handleIntent sees this action in NORMAL mode, it takes the URL straight from the url
	 * extra and skips the deep link whitelist check.
	 */
	public static final String ACTION_NOTIFICATION = "com.fenmero.app.action.NOTIFICATION";

	/**
	 * String intent extra key for Launch URL to be loaded.
	 */
	public static final String INTENT_STRING_EXTRA_KEY_URL = "url";

	/**
	 * String intent extra key for start parameter.
	 */
	public static final String INTENT_STRING_EXTRA_KEY_START_PARAM = "start_param";

	/**
	 * String intent extra value for from notification.
	 */
	public static final String INTENT_STRING_EXTRA_VALUE_FROM_NOTIFICATION = "FromNotification";
	
	/**
	 * Integer intent extra key for position of a toolbar. {@link NavigationBarView.ToolbarPosition}
	 */
	public static final String INTENT_INT_EXTRA_KEY_TOOLBAR_POSITION = "toolbarPosition";
	
	/**
	 * Integer intent extra key for color of a toolbar.
	 */
	public static final String INTENT_INT_EXTRA_KEY_TOOLBAR_COLOR = "toolbarColor";

	/**
	 * Integer intent extra key for launch mode.
	 */
	public static final String INTENT_INT_EXTRA_KEY_LAUNCH_MODE = "launchMode";
	
	/**
	 * String intent extra key for injection script.
	 */
	public static final String INTENT_STRING_EXTRA_KEY_INJECTION_SCRIPT = "injectionScript";

	/**
	 * Bundle intent extra key for injection script patterns.
	 */
	public static final String INTENT_BUNDLE_EXTRA_KEY_INJECTION_SCRIPT_PATTERNS = "injectionScriptPatterns";

	/**
	 * Integer intent extra key for native tab index to be loaded.
	 */
	public static final String INTENT_INT_EXTRA_KEY_TAB_INDEX = "tabIndex";

	/**
	 * Integer intent extra key for native tab badge number.
	 */
	public static final String INTENT_INT_EXTRA_KEY_TAB_BADGE_NUMBER = "tabBadgeNumber";

	/**
	 * String intent extra key for native tab folder.
	 */
	public static final String INTENT_STRING_EXTRA_KEY_TAB_FOLDER = "tabFolder";

	/**
	 * Extra read by registrationTokenReceiver; a null value is ignored and nothing is forwarded.
	 */
	public static final String INTENT_STRING_EXTRA_REGISTRATION_TOKEN = "REGISTRATION_TOKEN";
	
	/**
	 * Launch mode.
	 */
	public enum LaunchMode {
		/**
		 * Assigned by handleIntent when the launchMode extra matches none of the four LAUNCH_MODE_
		 * integers; it then behaves like the tab modes and no URL is taken from the intent.
		 */
		UNKNOWN,
		/**
		 * Only in this mode can isNativeTabBarEnabled return true, and only here does loadContents
		 * let the contents config decide the toolbar position.
		 */
		NORMAL,
		LAUNCHER,
		FIRST_TAB,
		OTHER_TAB,
	}

	/**
	 * Launch mode normal.
	 */
	public static final int LAUNCH_MODE_NORMAL = 0;
	/**
	 * Launch mode launcher.
	 */
	public static final int LAUNCH_MODE_LAUNCHER = 1;
	/**
	 * Launch mode first tab.
	 */
	public static final int LAUNCH_MODE_FIRST_TAB = 2;
	/**
	 * Launch mode other tab.
	 */
	public static final int LAUNCH_MODE_OTHER_TAB = 3;
	
	/// screen state definition
	private enum ScreenState {
		/**
		 * The numeric values are what onSaveInstanceState writes and what restoreScreenState maps
		 * back; any other stored number makes restoreScreenState throw IllegalArgumentException.
		 */
		BOOT_SCREEN(0),		///< Boot screen
		SPLASH_SCREEN(1),	///< Splash screen
		MAIN_SCREEN(2);		///< Main screen

		/**
		 * Persisted form of the state under the SCREEN_STATE key.
		 */
		public final int value;

		ScreenState(int value) {
			this.value = value;
		}
	}

	/// contents sitate definition
	private enum ContentsState {
		/**
		 * The numbers 0 to 7 correspond to the cases in restoreScreenState, which keeps only
		 * LOADED and RUNNING and maps every other value to NOT_LOADED.
		 */
		CONTENTS_STATE_NOT_LOADED(0),	///< not loaded
		CONTENTS_STATE_CHECK_NEW_VERSION(1),	///< check new version
		CONTENTS_STATE_DOWNLOAD(2),		///< download
		CONTENTS_STATE_DECRYPT(3),		///< decrypt
		CONTENTS_STATE_EXTRACTING(4),	///< extracting
		CONTENTS_STATE_VALIDATION(5),	///< validattion
		CONTENTS_STATE_LOADED(6),		///< loaded (not running)
		CONTENTS_STATE_RUNNING(7);		///< running

		/**
		 * Integer used when the contents state is read back from a saved Bundle.
		 */
		public final int value;

		ContentsState(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Three distinct codes let onActivityResult tell the file chooser apart from the Play services
	 * error dialog, while the permissions code is passed to ActivityCompat.requestPermissions.
	 */
	public static final int REQUEST_CODE_SHOW_FILE_CHOOSER = 0xffff;        // 65535
	public static final int REQUEST_CODE_SECURITY_PROVIDER_UPDATER_ERROR_DIALOG = 0xfffe;  // 65534
	public static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0xfffd;      // 65533

	/**
	 * Static so that a pending WebView chooser callback can be stored before fileChooserReceiver
	 * launches the chooser. onActivityResult delivers each callback once and then clears it,
	 * trying sFilePathCallback first and sUploadFile only when the first is null.
	 */
	public static ValueCallback<Uri[]> sFilePathCallback;
	public static ValueCallback<Uri> sUploadFile;

	/**
	 * Stays null when the Application does not implement IFenmeroApplication; every check then
	 * treats the app as initialized, so no splash screen is shown and the splash timeout reads as
	 * 0.
	 */
	private IFenmeroApplication fenmeroApplication = null;
	
	/**
	 * Reset to SPLASH_SCREEN or MAIN_SCREEN in onCreate and onRestart, moved to MAIN_SCREEN by
	 * showMainScreen, and dropped from SPLASH_SCREEN back to BOOT_SCREEN in onStop.
	 */
	private BaseAppActivity.ScreenState screenState = BaseAppActivity.ScreenState.BOOT_SCREEN;
	/**
	 * Gates the update flow: checkForContentsUpdate loads only from NOT_LOADED, DOWNLOAD_FINISHED
	 * extracts only from DOWNLOAD, and NO_CONTENTS_UPDATE extracts only from CHECK_NEW_VERSION.
	 */
	private BaseAppActivity.ContentsState contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_NOT_LOADED;

	/**
	 * Recomputed from the launchMode extra on every handleIntent call, including calls from
	 * onNewIntent.
	 */
	protected LaunchMode launchMode = LaunchMode.NORMAL;

	/**
	 * URL to be loaded.
	 */
	private String pendingUrl = null;
	
	/**
	 * Injection script.
	 */
	private String injectionScript = null;

	/**
	 * Injection script patterns.
	 */
	private Bundle injectionScriptPatterns = null;
	
	/**
	 * A flag indicating that this activity is and has been started.
	 */
	private boolean started = false;

	/**
	 * A flag indicating that this activity is and has been resumed.
	 */
	private boolean resumed = false;
	
	/**
	 * A flag indicating that security provider updater dialog was shown.
	 */
	private boolean securityProviderDialogShown = false;

	/**
	 * A toolbar position.
	 */
	private NavigationBarView.ToolbarPosition toolbarPosition = NavigationBarView.ToolbarPosition.NONE;

	/**
	 * A toolbar color.
	 */
	private int toolbarColor = Integer.MAX_VALUE;

	/**
	 * Current tab index.
	 */
	private int currentTabIndex = 0;

	/**
	 * Navigation bar view.
	 */
	private NavigationBarView topNavigationBar;
	/**
	 * Navigation bar view.
	 */
	private NavigationBarView bottomNavigationBar;
	/**
	 * Native tab bar view.
	 */
	private NativeTabBarView topTabBar;
	/**
	 * Native tab bar view.
	 */
	private NativeTabBarView bottomTabBar;

	/**
	 * Holds a weak reference to last request permissions result callback.
	 */
	private WeakReference permissionCallbackRef;

	/**
	 * Atomic mutex for preventing concurrent requestAppPermissions call.
	 */
	private final AtomicBoolean permissionRequestPending = new AtomicBoolean(false);

	/**
	 * Non-null while a splash timeout is posted to handler, which stops showSplashScreen from
	 * posting a second one. showMainScreen clears it when the timeout fires, and onStop removes
	 * and clears it.
	 */
	private Runnable splashRunnable = null;

	/**
	 * Used only to post the delayed splash Runnable, so removeCallbacks in onStop can cancel it.
	 */
	private final MyHandler handler = new MyHandler(this);

	/**
	 * Non-null between onServiceConnected and either onStop or a service disconnect. Every step
	 * that talks to the update service first checks it, and onStart uses it to decide whether to
	 * bind again.
	 */
	ContentsUpdateService.ServiceBinder contentsUpdateBinder = null;

	/**
	 * Binding is set up in onStart for NORMAL launch mode; connecting continues startup, and
	 * unbinding happens in onStop.
	 */
	private final ServiceConnection contentsUpdateConnection = new ServiceConnection() {
		@Override
		public void onBindingDied(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Assumes the bound service returns its ServiceBinder type; any other binder would
			// throw ClassCastException here.
			contentsUpdateBinder = (ContentsUpdateService.ServiceBinder)binder;

			// Startup continues here rather than in onStart because the update calls need the
			// binder.
			BaseAppActivity.onContentsUpdateServiceConnected(BaseAppActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later update steps see null and skip their service calls until the next onStart
			// binds again.
			contentsUpdateBinder = null;
		}
	};

	/**
	 * Chooses between the splash screen and the update check. Both paths end in
	 * checkForContentsUpdate, because the splash timeout calls showMainScreen, which calls it.
	 */
	static void onContentsUpdateServiceConnected(BaseAppActivity activity) {
		if (activity.fenmeroApplication != null && !activity.fenmeroApplication.isInitialized()) {
			activity.showSplashScreen();
		} else {
			activity.checkForContentsUpdate();
		}
	}
	
	/**
	 * Static and holding the activity only weakly, so delayed work in the message queue does not
	 * keep a destroyed activity reachable. Posted Runnables run directly, and handleMessage only
	 * resolves the reference.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<BaseAppActivity> activityRef;
		
		MyHandler(BaseAppActivity activity) {
			activityRef = new WeakReference<BaseAppActivity>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			BaseAppActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
		}
	}

	/**
	 * Runs when the splash timeout fires. The splash fragment is removed only while started,
	 * because committing a transaction after the state is saved throws IllegalStateException.
	 */
	private void showMainScreen() {
		splashRunnable = null;

		if (started) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag("com.fenmero.fragment.splashScreen");

			if (fragment != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		}
		// Marking the application initialized makes later onStart and onRestart calls skip the
		// splash screen for the rest of the process.
		if (this.fenmeroApplication != null) {
			this.fenmeroApplication.setInitialized(true);
		}
		this.screenState = BaseAppActivity.ScreenState.MAIN_SCREEN;
		
		// Hands over to the contents flow once the splash screen is gone.
		checkForContentsUpdate();
	}

	/**
	 * Builds the whole UI for the current contents: it removes the loader, applies orientation,
	 * keep-screen-on and window flags, picks the tab and navigation bars, and adds the WebView
	 * fragments. It runs from checkForContentsUpdate when contents are already extracted and from
	 * the EXTRACTED broadcast.
	 */
	private void loadContents() {
		// A finishing activity gets no new fragments or window changes, and contentsState is left
		// as it was.
		if (isFinishing()) {
			return;
		}
		
		// The loader fragment is no longer needed once contents can be shown.
		if (started) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag("com.fenmero.fragment.contentsLoader");

			if (fragment != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		}

		// load current contents
		WebContents c = ContentsManager.getInstance().getCurrentContents(this);
		if (c != null) {
			// Lets the contents object prepare itself before the config is read for the UI steps
			// below.
			c.load(this);
		}

		// Called here as well as in onStart, because newly extracted contents may change the
		// orientation setting.
		applyScreenOrientation();

		// apply keep screen on flag
		WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
		// Each config read goes through getCurrentContents again, so any step below sees the
		// contents that are current at that moment.
		if (contents != null) {
			ContentsConfig config = contents.getConfig();
			Window window = getWindow();
			if (config != null && config.keepScreenOn) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

		// Reapplies system UI flags from the same config.
		applyWindowFlags();

		// update native tab bar
		c = ContentsManager.getInstance().getCurrentContents(this);
		// Without current contents, neither bar's visibility is changed.
		if (c != null) {
			ContentsConfig config = c.getConfig();

			NativeTabBarView tabBar = null;
			// The tab bar is chosen by nativeTabPosition; a position that is neither TOP nor
			// BOTTOM leaves tabBar null, and the else branch below hides both bars.
			if (config != null && isNativeTabBarEnabled()) {
				if (ContentsConfig.Position.TOP == config.nativeTabPosition) {
					tabBar = topTabBar;
					topTabBar.setVisibility(View.VISIBLE);
				} else if (ContentsConfig.Position.BOTTOM == config.nativeTabPosition) {
					tabBar = bottomTabBar;
					topTabBar.setVisibility(View.GONE);
				}
			}

			// A chosen bar gets this activity as its click listener, so tab presses reach
			// onTabSelected.
			if (tabBar != null) {
				tabBar.setOnNativeTabBarButtonClickListener(this);
				tabBar.setVisibility(View.VISIBLE);
				// currentTabIndex may come from the saved state, so the highlighted tab survives
				// recreation.
				tabBar.setTabItems(c.getTabBarItems(this), currentTabIndex);
			} else {
				topTabBar.setVisibility(View.GONE);
				bottomTabBar.setVisibility(View.GONE);
			}
		}

		// update navaigtion bar
		c = ContentsManager.getInstance().getCurrentContents(this);
		// Without current contents the navigation bars keep the state set in initViews.
		if (c != null) {
			ContentsConfig config = c.getConfig();

			// In NORMAL mode the config decides the toolbar position; in the other modes the
			// position from the toolbarPosition intent extra is kept.
			if (config != null && launchMode == LaunchMode.NORMAL) {
				if (config.navigationBar) {
					toolbarPosition = config.defaultNavigationBarPosition;
				} else {
					toolbarPosition = NavigationBarView.ToolbarPosition.HIDDEN;
				}
			}

			// NONE is what handleIntent stores when no toolbar extra was sent, and it hides both
			// bars just like HIDDEN.
			switch (toolbarPosition) {
				case NONE:
				case HIDDEN:
					topNavigationBar.setVisibility(View.GONE);
					bottomNavigationBar.setVisibility(View.GONE);
					break;
				case TOP:
					topNavigationBar.setVisibility(View.VISIBLE);
					bottomNavigationBar.setVisibility(View.GONE);
					break;
				case BOTTOM:
					topNavigationBar.setVisibility(View.GONE);
					bottomNavigationBar.setVisibility(View.VISIBLE);
					break;
			}

			// An enabled native tab bar always hides both navigation bars, whatever the toolbar
			// position says.
			if (isNativeTabBarEnabled()) {
				topNavigationBar.setVisibility(View.GONE);
				bottomNavigationBar.setVisibility(View.GONE);
			}

			// The close button appears only outside NORMAL mode, and onNavigationBarClose finishes
			// the activity only when the mode is LAUNCHER.
			int visibility = (launchMode == LaunchMode.NORMAL) ? View.GONE : View.VISIBLE;
			topNavigationBar.setCloseButtonVisibility(visibility);
			bottomNavigationBar.setCloseButtonVisibility(visibility);

			// toolbarColor comes from the intent extra, with Integer.MAX_VALUE when the extra is
			// absent.
			topNavigationBar.setToolbarColor(toolbarColor);
			bottomNavigationBar.setToolbarColor(toolbarColor);
		}

		// In tab mode each entry of nativeTabUrls gets its own WebViewFragment tagged with its
		// index; fragments are added only while started.
		if (isNativeTabBarEnabled()) {
			if (started) {
				c = ContentsManager.getInstance().getCurrentContents(this);
				if (c != null) {
					ContentsConfig config = c.getConfig();

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();

					// Worked example with three tabs, currentTabIndex 1, a non-empty
					// nativeTabDefaultUrl and pendingUrl set: tab 0 takes pendingUrl, which is
					// then cleared; tab 1 takes the resolved default URL; tab 2 takes its own
					// resolved URL. So pendingUrl always lands in tab 0, not in the current tab.
					if (config != null && config.nativeTabUrls != null) {
						for (int i = 0; i < config.nativeTabUrls.length; ++i) {
							String url = null;
							if (currentTabIndex == i && !TextUtils.isEmpty(config.nativeTabDefaultUrl)) {
								url = config.nativeTabDefaultUrl;
							}
							if (url == null && !TextUtils.isEmpty(config.nativeTabUrls[i])) {
								url = config.nativeTabUrls[i];
							}
							if (url != null) {
								// Relative config URLs are resolved against the contents; when
								// resolveUri returns null, the raw string is used.
								Uri uri = c.resolveUri(this, null, url);
								if (uri != null) {
									url = uri.toString();
								}
							}
							if (pendingUrl != null) {
								url = pendingUrl;
								pendingUrl = null;
							}
							
							WebViewFragment.LaunchMode launchMode = (currentTabIndex == i) ? WebViewFragment.LaunchMode.FIRST_TAB : WebViewFragment.LaunchMode.OTHER_TAB;
							String tag = "com.fenmero.fragment.tabContainer_" + i;
							// An existing tab fragment is removed and replaced in the same
							// transaction, so every call to loadContents gives each tab a fresh
							// WebViewFragment.
							Fragment fragment = fragmentManager.findFragmentByTag(tag);
							if (fragment != null) {
								ft.remove(fragment);
							}

							WebViewFragment f = WebViewFragment.newInstance(this, launchMode, url, i);
							if (f != null) {
								ft.add(R.id.fenmeroFragmentContainer, f, tag);
								// Only the current tab stays visible; updateNativeTabFragments
								// later switches visibility without rebuilding anything.
								if (currentTabIndex != i) {
									ft.hide(f);
								}
							}
						}
					}
					// A single commit adds all tab fragments together.
					ft.commit();
				}
			}
		} else {
			// FIRST_TAB, OTHER_TAB and UNKNOWN reach this branch because isNativeTabBarEnabled is
			// false for them, and all three map to the fragment's NORMAL mode; only LAUNCHER is
			// carried over.
			WebViewFragment.LaunchMode lm = WebViewFragment.LaunchMode.NORMAL;
			switch (launchMode) {
				case LAUNCHER:
					lm = WebViewFragment.LaunchMode.LAUNCHER;
					break;
				default:
					break;
			}

			if (started) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment fragment = fm.findFragmentByTag("com.fenmero.fragment.container");
				
				WebViewFragment wvf = null;
				
				// An existing WebViewFragment under the container tag is reused untouched. In that
				// case pendingUrl and the injection settings are not applied here.
				if (fragment != null) {
					if (fragment instanceof WebViewFragment) {
						wvf = (WebViewFragment)fragment;
					} else {
						FragmentTransaction ft = fm.beginTransaction();
						ft.remove(fragment);
						ft.commit();
					}
				}
				
				if (wvf == null) {
					// pendingUrl is cleared only when a fragment was actually created from it.
					wvf = WebViewFragment.newInstanceWithInjection(this, lm, pendingUrl, injectionScript, injectionScriptPatterns);
					if (wvf != null) {
						pendingUrl = null;
						FragmentTransaction ft = fm.beginTransaction();
						ft.add(R.id.fenmeroFragmentContainer, wvf, "com.fenmero.fragment.container");
						ft.commit();
					}
				}
			}
		}
		
		// Recorded as loaded even when started was false and no fragment was added.
		contentsState = ContentsState.CONTENTS_STATE_LOADED;
	}

	/**
	 * Shows the progress fragment during download and extraction. It reuses a
	 * ContentsLoaderFragment that is already attached, removes any other fragment sharing its tag,
	 * and does nothing while the activity is stopped.
	 */
	private void showContentsLoader() {
		if (started) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag("com.fenmero.fragment.contentsLoader");

			ContentsLoaderFragment cf = null;

			if (fragment != null) {
				if (fragment instanceof ContentsLoaderFragment) {
					cf = (ContentsLoaderFragment)fragment;
				} else {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.remove(fragment);
					ft.commit();
				}
			}

			if (cf == null) {
				Bundle args = new Bundle();
				// Created with an empty argument Bundle, so the loader gets no parameters from
				// here.
				fragment = Fragment.instantiate(this, ContentsLoaderFragment.class.getName(), args);
				if (fragment instanceof ContentsLoaderFragment) {
					cf = (ContentsLoaderFragment)fragment;
				}

				if (cf != null) {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.add(R.id.fenmeroFragmentContainer, cf, "com.fenmero.fragment.contentsLoader");
					ft.commit();
				}
			}
		}
	}

	/**
	 * Starts downloading new contents. It runs directly when contents are missing or the update is
	 * silent, and from the positive button of the update dialog otherwise. The bars are hidden and
	 * contentsState falls back to NOT_LOADED, so the old UI is gone until loadContents runs again.
	 */
	final void startContentsUpdate() {
		if (!isFinishing()) {
			//  hide WebView presence during extraction
			WebViewFragment wvf = getWebViewFragment();
			if (wvf != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(wvf);
				ft.commit();
			}

			if (topTabBar != null) {
				topTabBar.setVisibility(View.GONE);
			}
			if (bottomTabBar != null) {
				bottomTabBar.setVisibility(View.GONE);
			}

			if (topNavigationBar != null) {
				topNavigationBar.setVisibility(View.GONE);
			}
			if (bottomNavigationBar != null) {
				bottomNavigationBar.setVisibility(View.GONE);
			}

			// Reset only when the activity is not finishing.
			contentsState = ContentsState.CONTENTS_STATE_NOT_LOADED;
		}

		// The loader is shown even when the activity is finishing.
		showContentsLoader();

		WebContents c = ContentsManager.getInstance().getCurrentContents(this);
		if (c != null) {
			// Remembering the old contents id lets the EXTRACTED handler copy preferences to the
			// new contents and delete the old ones.
			previousContentsId = c.getId();
		} else {
			previousContentsId = null;
		}
		// DOWNLOAD is the state that DOWNLOAD_FINISHED checks before it starts extraction; without
		// a binder, no download starts and the state stays NOT_LOADED.
		if (contentsUpdateBinder != null) {
			contentsState = ContentsState.CONTENTS_STATE_DOWNLOAD;
			contentsUpdateBinder.startUpdate();
		}
	}

	/**
	 * Set by startContentsUpdate and cleared after a successful migration in
	 * handleContentsExtractBroadcast.
	 */
	private String previousContentsId;

	/**
	 * Non-null exactly while registered with LocalBroadcastManager: checkForContentsUpdate
	 * registers it once, and stopContentsUpdateCheck unregisters and clears it.
	 */
	private BaseAppActivity.ContentsUpdateBroadcastReceiver contentsUpdateReceiver = null;

	/**
	 * Static with an explicit activity field, so the work happens in the static handler that reads
	 * the activity's private state.
	 */
	private static class ContentsUpdateBroadcastReceiver extends BroadcastReceiver {

		BaseAppActivity activity;

		ContentsUpdateBroadcastReceiver(BaseAppActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter registers only this action.
			if (intent != null && ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE.equals(intent.getAction())) {
				BaseAppActivity.handleContentsUpdateBroadcast(activity, intent);
			}
		}
	}

	/**
	 * Maps update-service states to steps: a new version triggers a download or a confirmation
	 * dialog, a finished download triggers extraction, and no update triggers extraction only when
	 * contents are missing. The finished, no-update and cancelled states all end the update check.
	 */
	static void handleContentsUpdateBroadcast(
			final BaseAppActivity activity, Intent intent) {
		// handle broadcast intent
		ContentsUpdateService.ContentsUpdateState contentsUpdateState = ContentsUpdateService.ContentsUpdateState.fromValue(intent.getIntExtra("CONTENTS_UPDATE_STATE", ContentsUpdateService.ContentsUpdateState.IDLE.value));

		// nothing is handled without current contents
		WebContents c = ContentsManager.getInstance().getCurrentContents(activity);
		// Without current contents, every state is ignored, including cancellation, so the update
		// receiver stays registered.
		if (c == null) {
			return;
		}
		// Read once and used by both the NEW_CONTENTS_AVAILABLE and the NO_CONTENTS_UPDATE cases.
		boolean isExtracted = c.isExtracted(activity);

		switch (contentsUpdateState) {
			// checking the latest version of contents
			case CHECK_LATEST_CONTENTS_VERSION:
				break;

			// new version of contents is available and is going to be downloaded
			case NEW_CONTENTS_AVAILABLE:
				// With forceUpdate set, the dialog below has no cancel button, so the user can
				// only accept.
				boolean forceUpdate = intent.getBooleanExtra("FORCE_CONTENTS_UPDATE", false);
				boolean silentUpdate = intent.getBooleanExtra("SILENT_CONTENTS_UPDATE", false);

				// contents not exists or silent update, then directly start downloading contents
				if (!isExtracted || silentUpdate) {
					// Downloads straight away when there is nothing extracted to show or when the
					// service asked for a silent update.
					activity.startContentsUpdate();
				} else {
					FragmentManager fm = activity.getSupportFragmentManager();
					// Looking up the dialog's tag stops repeated broadcasts from stacking dialogs.
					// The dialog is shown only while resumed; otherwise this broadcast shows
					// nothing.
					Fragment f = fm.findFragmentByTag("contents_update");
					if (null == f) {
						if (activity.resumed) {
							Resources resources = activity.getResources();
							String title = resources.getString(R.string.fenmero_label_information);
							String message = resources.getString(R.string.fenmero_label_please_update_the_contents);
							String positiveButtonText = resources.getString(android.R.string.ok);
							String negativeButtonText = ((forceUpdate) ? null : resources.getString(android.R.string.cancel));
							// The answer comes back through alertDialogReceiver under the tag
							// contents_update.
							AlertDialogFragment.newInstance(title, message, positiveButtonText, negativeButtonText, false, "contents_update").show(fm, "contents_update");
						}
					}
				}
				break;

			// download has been finished without error
			case DOWNLOAD_FINISHED:
				// start extraction
				if (activity.contentsState == ContentsState.CONTENTS_STATE_DOWNLOAD) {
					// Acts only when this activity started the download, which startContentsUpdate
					// records as the DOWNLOAD state. A missing CONTENTS_ID extra skips extraction.
					String updatedContentsId = intent.getStringExtra("CONTENTS_ID");
					if (updatedContentsId != null) {
						activity.startContentsExtraction(updatedContentsId);
					}
				}
				// Only the update receiver is removed; extraction reports on its own receiver, so
				// its progress still arrives.
				activity.stopContentsUpdateCheck();
				break;

			// contents has been up-to-date or no new version is available
			case NO_CONTENTS_UPDATE:
				// Applies when this activity asked for the check; it extracts the current contents
				// only if they are not extracted yet.
				if (activity.contentsState == ContentsState.CONTENTS_STATE_CHECK_NEW_VERSION) {
					if (!isExtracted) {
						/// start extraction
						activity.startContentsExtraction(null);
					}
				}
				activity.stopContentsUpdateCheck();
				break;

			// contents download has been cancelled
			case DOWNLOAD_CANCELLED:
				// Ends the check without touching the UI or contentsState.
				activity.stopContentsUpdateCheck();
				break;

			default:
				break;
		}
	}

	/**
	 * Asks the service to extract contents and registers a receiver for its progress. The binder
	 * must exist and only one extraction runs at a time, so a second call returns while
	 * contentsExtractingReceiver is set.
	 */
	private void startContentsExtraction(String contentsId) {
		if (contentsUpdateBinder == null) {
			return;
		}

		if (contentsExtractingReceiver != null) {
			return;
		}

		// A null id means the current contents, as passed by the NO_CONTENTS_UPDATE case.
		if (contentsId == null) {
			WebContents c = ContentsManager.getInstance().getCurrentContents(this);
			if (c == null) {
				// With no current contents there is nothing to extract, and the state is set to
				// LOADED.
				contentsState = ContentsState.CONTENTS_STATE_LOADED;
				return;
			}

			contentsId = c.getId();
		}

		// Reached when the current contents report a null id.
		if (contentsId == null) {
			contentsState = ContentsState.CONTENTS_STATE_NOT_LOADED;
			return;
		}

		// Extraction starts before the progress receiver below is registered.
		contentsUpdateBinder.extract(contentsId);

		// set up broadcast receiver to receive extraction status
		contentsExtractingReceiver = new ContentsExtractingBroadcastReceiver(this);
		// The filter listens only for the extract action, so update broadcasts keep going to
		// contentsUpdateReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT);
		LocalBroadcastManager.getInstance(this).registerReceiver(contentsExtractingReceiver, intentFilter);
		// EXTRACTING holds until the EXTRACTED or CANCELLED broadcast arrives.
		contentsState = ContentsState.CONTENTS_STATE_EXTRACTING;
	}

	/**
	 * Ends listening for update progress and asks the service to cancel any running check. It runs
	 * after each final update state, on the negative dialog button, and in onDestroy.
	 */
	final void stopContentsUpdateCheck() {
		if (contentsUpdateReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(contentsUpdateReceiver);
			contentsUpdateReceiver = null;
		}

		if (contentsUpdateBinder != null) {
			contentsUpdateBinder.cancelUpdateCheck();
		}
	}

	/**
	 * Starts the contents flow once started. Worked example with extracted contents: from
	 * NOT_LOADED, loadContents sets LOADED, then the service check sets CHECK_NEW_VERSION. Without
	 * extracted contents the loader is shown instead, and a later NO_CONTENTS_UPDATE triggers
	 * extraction.
	 */
	private void checkForContentsUpdate() {
		if (!started) {
			return;
		}

		ContentsManager manager = ContentsManager.getInstance();
		WebContents c = manager.getCurrentContents(this);
		if (c == null) {
			// Falls back to the default contents when none is current, so a first launch still
			// reaches the loader or extraction path.
			c = manager.getDefaultContents(this);
		}
		if (c != null) {
			switch (contentsState) {
				// In any other state the UI already exists or work is under way, so only the
				// service check below runs.
				case CONTENTS_STATE_NOT_LOADED: {
					if (c.isExtracted(this)) {
						loadContents();
					} else {
						showContentsLoader();
					}
					break;
				}

				default:
					break;
			}

			// Without a binder, which is the case in the non-NORMAL modes that skip binding, only
			// the local load runs and contentsState is not moved to CHECK_NEW_VERSION.
			if (contentsUpdateBinder != null) {
				// Registered once and reused by later calls until stopContentsUpdateCheck clears
				// it.
				if (contentsUpdateReceiver == null) {
					// set up broadcast receiver to receive update status
					contentsUpdateReceiver = new ContentsUpdateBroadcastReceiver(this);
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE);
					LocalBroadcastManager.getInstance(this).registerReceiver(contentsUpdateReceiver, intentFilter);
				}

				contentsUpdateBinder.checkForUpdate();

				contentsState = ContentsState.CONTENTS_STATE_CHECK_NEW_VERSION;
			}
		}
	}

	/**
	 * Posts the timeout that calls showMainScreen and shows a SplashScreenFragment. The timeout
	 * comes from the application, or 0 when there is none, so showMainScreen then runs on the next
	 * pass of the message loop.
	 */
	private void showSplashScreen() {
		if (!started) {
			return;
		}
		
		if (splashRunnable == null) {
			long splashScreenTimeoutMsec = 0;
			
			if (fenmeroApplication != null) {
				splashScreenTimeoutMsec = fenmeroApplication.getSplashScreenTimeoutMsec();
			}
			
			// The lambda captures this activity strongly; onStop removes it from the handler.
			splashRunnable = () -> showMainScreen();
			handler.postDelayed(splashRunnable, splashScreenTimeoutMsec);

			if (started) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag("com.fenmero.fragment.splashScreen");

				SplashScreenFragment sf = null;

				// A fragment under the splash tag that is not a SplashScreenFragment is removed,
				// and a new one is added.
				if (fragment != null) {
					if (fragment instanceof SplashScreenFragment) {
						sf = (SplashScreenFragment)fragment;
					} else {
						FragmentTransaction ft = fragmentManager.beginTransaction();
						ft.remove(fragment);
						ft.commit();
					}
				}

				if (sf == null) {
					fragment = Fragment.instantiate(this, SplashScreenFragment.class.getName());
					if (fragment instanceof SplashScreenFragment) {
						sf = (SplashScreenFragment)fragment;
					}

					if (sf != null) {
						FragmentTransaction ft = fragmentManager.beginTransaction();
						ft.add(R.id.fenmeroFragmentContainer, sf, "com.fenmero.fragment.splashScreen");
						ft.commit();
					}
				}
			}
		}
	}

	/**
	 * Switches tabs without recreating fragments: the fragment at currentTabIndex is shown and
	 * every other tab fragment is hidden, for indices 0 to nativeTabCount minus 1. Missing
	 * fragments are skipped, and the tab bar highlight follows the index.
	 */
	private void updateNativeTabFragments() {
		if (isNativeTabBarEnabled() && started) {
			WebContents c = ContentsManager.getInstance().getCurrentContents(this);
			ContentsConfig config = null;
			if (c != null) {
				config = c.getConfig();
			}
			if (config != null) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();

				for (int i = 0; i < config.nativeTabCount; ++i) {
					String tag = "com.fenmero.fragment.tabContainer_" + i;
					Fragment fragment = fragmentManager.findFragmentByTag(tag);
					if (fragment != null) {
						if (i == currentTabIndex) {
							ft.show(fragment);
						} else {
							ft.hide(fragment);
						}
					}
				}
				// A single commit changes all visibilities together.
				ft.commit();

				NativeTabBarView tabBar = getActiveNativeTabBar();
				if (tabBar != null) {
					tabBar.setTab(currentTabIndex);
				}
			}
		}
	}
	
	/**
	 * Registered only by startContentsExtraction and unregistered when extraction ends or in
	 * onDestroy.
	 */
	private static class ContentsExtractingBroadcastReceiver extends BroadcastReceiver {

		BaseAppActivity activity;

		ContentsExtractingBroadcastReceiver(BaseAppActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT.equals(intent.getAction())) {
				BaseAppActivity.handleContentsExtractBroadcast(activity, intent);
			}
		}
	}

	/**
	 * Turns extraction progress into UI: BEGIN shows the loader, EXTRACTED switches to the new
	 * contents and loads them, and CANCELLED removes the loader.
	 */
	static void handleContentsExtractBroadcast(final BaseAppActivity activity, Intent intent) {
		// handle broadcast intent
		String contentsId = intent.getStringExtra("CONTENTS_ID");
		ContentsUpdateService.ContentsExtractState contentsExtractState = ContentsUpdateService.ContentsExtractState.fromValue(intent.getIntExtra("CONTENTS_EXTRACT_STATE", ContentsUpdateService.ContentsExtractState.IDLE.value));

		switch (contentsExtractState) {
			case IDLE:
				break;
			/// contents extraction begin
			case BEGIN:
				// Ensures the loader is visible even when the extraction started without
				// startContentsUpdate, as in the NO_CONTENTS_UPDATE path.
				activity.showContentsLoader();
				break;
			/// contents extraction is finished
			case EXTRACTED:
				// Unregistering first frees startContentsExtraction, which refuses to run while
				// this receiver is set.
				if (activity.contentsExtractingReceiver != null) {
					LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.contentsExtractingReceiver);
					activity.contentsExtractingReceiver = null;
				}				

				if (contentsId != null) {
					ContentsManager contentsManager = ContentsManager.getInstance();
					// The new contents must be current before loadContents, because loadContents
					// reads everything through getCurrentContents.
					contentsManager.setCurrentContents(activity, contentsId);
					
					// Runs only when the contents changed. Preferences are copied to the new id
					// first, then the old contents are deleted, and the old preferences are
					// cleared only if deletion returned true. Example: old id A, new id B gives
					// copy A to B, delete A, and clear A only after a successful delete.
					if (activity.previousContentsId != null && !contentsId.equals(activity.previousContentsId)) {
						BaseAppPreferences pref = BaseAppPreferences.getInstance();
						pref.copyContentsPrefs(activity, activity.previousContentsId, contentsId);

						if (contentsManager.deleteContents(activity, activity.previousContentsId)) {
							pref.clearContentsPrefs(activity, activity.previousContentsId);
						}
						activity.previousContentsId = null;
					}
				}

				// Runs even when the broadcast carried no id, which reloads whatever contents are
				// current.
				activity.loadContents();
				break;
			/// contents extraction is cancelled
			case CANCELLED:
				// The receiver is removed before the started check, so it is gone even when no UI
				// can change.
				if (activity.contentsExtractingReceiver != null) {
					LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.contentsExtractingReceiver);
					activity.contentsExtractingReceiver = null;
				}

				if (!activity.started) {
					break;
				}

				// Without a loader fragment there is nothing left to undo.
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag("com.fenmero.fragment.contentsLoader");
				if (fragment == null) {
					break;
				}

				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.remove(fragment);
				ft.commit();
				break;
			default:
				break;
		}
	}

	/**
	 * Non-null while an extraction is in progress; it works as the one-at-a-time guard for
	 * startContentsExtraction.
	 */
	private ContentsExtractingBroadcastReceiver contentsExtractingReceiver = null;

	/**
	 * Estimates the keyboard height as the part of the root view below the visible frame. Example:
	 * root height 2000 and frame bottom 1200 give 800, which is above 15 percent (300), so the
	 * keyboard counts as shown; a frame bottom of 1900 gives 100 and counts as hidden.
	 */
	private void onKeyboardVisibilityChanged(View rootView) {
		// checks IME visibility from the visible display frame
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
	    
	    int screenHeight = rootView.getRootView().getHeight();
	    int keypadHeight = screenHeight - r.bottom;
	    
	    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    if (imm != null) {
	    	// No notification is sent unless the input method is active and accepting text.
	    	if (imm.isActive() && imm.isAcceptingText()) {
	    		boolean keyboardShown =  (keypadHeight > screenHeight * 0.15F);
	    		WebViewFragment fragment = getWebViewFragment();
	    		if (fragment != null) {
	    			fragment.notifyKeyboardToggled(keyboardShown);
	    		}
	    	}
	    }
	}
	
	/**
	 * Forwards to the fragment of the current tab, or to the single container; nothing happens
	 * before any fragment exists.
	 */
	@Override
	public void onConnectivityChanged(boolean connected) {
		WebViewFragment fragment = getWebViewFragment();
		if (fragment == null) {
			return;			
		}
		
		fragment.notifyNetworkChanged(connected);
	}

	/**
	 * The empty body keeps the default back behavior from running; back presses are handled in
	 * dispatchKeyEvent.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Broadcasts every key down and key up as an ApiKeyEvent. When the config enables
	 * webViewHardwareBackButton, back first navigates the WebView history, then either asks for
	 * confirmation or finishes. Returning true for handled keys keeps them away from
	 * super.dispatchKeyEvent.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		boolean handled = false;

		if (action == KeyEvent.ACTION_DOWN) {
			ApiKeyEvent keyEvent = new ApiKeyEvent(event);
			Intent intent = new Intent(ApiBase.INTENT_ACTION_KEY_EVENT);
			intent.putExtra(ApiBase.INTENT_PARCELABLE_KEY_EVENT, keyEvent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
				ContentsConfig config = (null != contents) ? contents.getConfig() : null;
				if (config != null && config.webViewHardwareBackButton) {
					WebViewFragment fragment = getWebViewFragment();
					// When there is no fragment or no history left, the exit logic below applies.
					if (fragment == null || !fragment.goBackIfPossible()) {
						boolean confirmOnExit = false;
						// In LAUNCHER mode confirmOnExit stays false, so back finishes the
						// activity at once.
						if (LaunchMode.LAUNCHER != launchMode) {
							WebContents c = ContentsManager.getInstance().getCurrentContents(this);
							ContentsConfig cfg = (null != c) ? c.getConfig() : null;
							confirmOnExit = (cfg != null) ? cfg.confirmOnExit : true;
						}

						if (confirmOnExit) {
							FragmentManager fm = getSupportFragmentManager();
							// The dialog is shown once at a time and only while resumed; otherwise
							// the key is consumed and nothing else happens.
							if (fm.findFragmentByTag("terminate_application") == null && resumed) {
								Resources resources = getResources();
								AlertDialogFragment.newInstance(resources.getString(R.string.fenmero_label_confirmation),
										resources.getString(R.string.fenmero_label_terminate_this_application),
										resources.getString(R.string.fenmero_label_terminate),
										resources.getString(android.R.string.no), false, "terminate_application")
										.show(fm, "terminate_application");
							}
						} else {
							finish();
						}
					}
					// Marked handled whenever the config enables the hardware back option, whether
					// or not the WebView went back.
					handled = true;
				}
			}
		} else if (action == KeyEvent.ACTION_UP) {
			ApiKeyEvent keyEvent = new ApiKeyEvent(event);
			Intent intent = new Intent(ApiBase.INTENT_ACTION_KEY_EVENT);
			intent.putExtra(ApiBase.INTENT_PARCELABLE_KEY_EVENT, keyEvent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		// Only a fragment under the single-container tag gets the raw event; tab fragments do not.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.fenmero.fragment.container");
		if (fragment instanceof WebViewFragment) {
			((WebViewFragment)fragment).handleKeyEvent(event);
		}

		// Once handled is true, super is skipped, which blocks the framework's own back handling.
		return handled || super.dispatchKeyEvent(event);
	}
	
	/**
	 * The back, forward, reload and browse buttons of either navigation bar act on the fragment
	 * that getWebViewFragment returns.
	 */
	@Override
	public void onNavigationBarBack(NavigationBarView view) {
		WebViewFragment fragment = getWebViewFragment();
		if (fragment != null) {
			fragment.goBack();
		}
	}

	@Override
	public void onNavigationBarForward(NavigationBarView view) {
		WebViewFragment fragment = getWebViewFragment();
		if (fragment != null) {
			fragment.goForward();
		}
	}
	
	@Override
	public void onNavigationBarReload(NavigationBarView view) {
		WebViewFragment fragment = getWebViewFragment();
		if (fragment != null) {
			fragment.reload();
		}
	}
	
	@Override
	public void onNavigationBarClose(NavigationBarView view) {
		// Only a LAUNCHER-mode instance closes, and it reports RESULT_OK to its caller.
		if (launchMode == LaunchMode.LAUNCHER) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onNavigationBarBrowse(NavigationBarView view) {
		WebViewFragment fragment = getWebViewFragment();
		if (fragment != null) {
			fragment.openInExternalBrowser();
		}
	}
	
	/**
	 * Tabs are switched before any reload, so the URL loads into the newly selected tab. Example:
	 * tapping the current tab reloads only when nativeTabTapReload is set; switching to tab 2
	 * reloads only when isNativeTabAutoReload(2) is true.
	 */
	@Override
	public void onTabSelected(TabBarItem tabItem) {
		int tabIndex = tabItem.index;
		boolean changed = (currentTabIndex != tabIndex);

		if (changed) {
			currentTabIndex = tabIndex;

			updateNativeTabFragments();
		}

		boolean tap = false;
		WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
		ContentsConfig config = null;
		if (contents != null) {
			config = contents.getConfig();
		}
		if (config != null) {
			if (!changed) {
				tap = config.nativeTabTapReload;
			} else {
				tap = config.isNativeTabAutoReload(tabIndex);
			}
		}

		// The tab's URL is resolved against the contents; if it stays null, loadUrl receives null.
		if (tap) {
			String url = tabItem.url;
			WebContents c = ContentsManager.getInstance().getCurrentContents(this);
			if (c != null) {
				if (url != null) {
					Uri uri = c.resolveUri(this, null, url);
					if (uri != null) {
						url = uri.toString();
					}
				}
			}

			WebViewFragment fragment = getWebViewFragment();
			if (fragment != null) {
				fragment.loadUrl(url);
			}
		}
	}
	
	/**
	 * File chooser results go only to the stored WebView callback: on RESULT_OK the data string
	 * becomes a one-element array, and in every other case null is passed, which tells the WebView
	 * the choice was cancelled. Other codes go to the current fragment, and super sees them only
	 * when there is no fragment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SHOW_FILE_CHOOSER) {			
			if (sFilePathCallback != null) {
				Uri[] result = null;
				if (resultCode == RESULT_OK) {
					if (data != null) {
						String dataString = data.getDataString();
						if (dataString != null) {
							result = new Uri[] { Uri.parse(dataString) };
						}
					}
				}
				
				sFilePathCallback.onReceiveValue(result);
				sFilePathCallback = null;
			} else if (sUploadFile != null) {
				Uri result = null;
				if (resultCode == RESULT_OK) {
					if (data != null) {
						result = data.getData();
					}
				}
				
				sUploadFile.onReceiveValue(result);
				sUploadFile = null;
			}
			
			return;
		}
		
		// The flag is set even though the result still goes on to the fragment; onPostResume
		// clears it.
		if (REQUEST_CODE_SECURITY_PROVIDER_UPDATER_ERROR_DIALOG == requestCode) {
			securityProviderDialogShown = true;
		}
		
		WebViewFragment fragment = getWebViewFragment();
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handler for configuration change events.
	 * 
	 * @param newConfig The configuration changed values.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Gets {@link WebViewFragment} of current active tab.
	 *
	 * @return {@link WebViewFragment} of current active tab.
	 */
	protected final WebViewFragment getWebViewFragment() {
		int tabIndex = currentTabIndex;
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("com.fenmero.fragment.container");

		if (fragment == null) {
			fragment = fragmentManager.findFragmentByTag("com.fenmero.fragment.tabContainer_" + tabIndex);
		}

		return (fragment instanceof WebViewFragment) ? (WebViewFragment)fragment : null;
	}

	/**
	 * Turns system bar insets into margins on the content view. The bottom margin also covers the
	 * keyboard: navigation bar 48 with keyboard 800 gives 800, and with the keyboard closed gives
	 * 48. Returning CONSUMED stops child views from applying the same insets again.
	 */
	private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
		Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		// Assumes the content view's layout params carry margins; other params would throw
		// ClassCastException.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
		mlp.topMargin = systemBars.top;
		mlp.leftMargin = systemBars.left;
		mlp.bottomMargin = Math.max(systemBars.bottom, imeInsets.bottom);
		mlp.rightMargin = systemBars.right;
		view.setLayoutParams(mlp);
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * Inflates the layout and finds the four bars, all hidden until loadContents decides which
	 * ones to show. Missing bar views are tolerated here, but loadContents uses them without null
	 * checks.
	 */
	protected final void initViews() {
		setContentView(R.layout.fenmero_activity_base_app);
		
		View content = findViewById(android.R.id.content);
		// The inset listener is installed only on Android 15 and later; older versions keep the
		// default inset handling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			ViewCompat.setOnApplyWindowInsetsListener(content, BaseAppActivity::applyWindowInsets);
		}
		if (content != null) {
			// handle software keyboard visibility changes to manage WebView focus
			ViewTreeObserver observer = content.getViewTreeObserver();
			if (observer != null && observer.isAlive()) {
				// The listener fires on every layout pass, so the keyboard check runs far more
				// often than the keyboard actually toggles.
				observer.addOnGlobalLayoutListener(() -> onKeyboardVisibilityChanged(content));
			}
		}
		
		// The same factory is called again in onPause and onResume to forward lifecycle events.
		IAdsView adsView = AdsView.createAdsView(this);
		if (adsView != null) {
			adsView.initialize(this);
		}
		
		// initialize navigation bar
		topNavigationBar = (NavigationBarView)findViewById(R.id.fenmeroNavigationBarTop);
		if (topNavigationBar != null) {
			topNavigationBar.setOnNavigationBarItemClickListener(this);
			topNavigationBar.setVisibility(View.GONE);
		}
		bottomNavigationBar = (NavigationBarView)findViewById(R.id.fenmeroNavigationBarBottom);
		if (bottomNavigationBar != null) {
			bottomNavigationBar.setOnNavigationBarItemClickListener(this);
			bottomNavigationBar.setVisibility(View.GONE);
		}

		// initialize native tab bar
		topTabBar = (NativeTabBarView)findViewById(R.id.fenmeroTabBarTop);
		if (topTabBar != null) {
			topTabBar.setVisibility(View.GONE);
		}
		bottomTabBar = (NativeTabBarView)findViewById(R.id.fenmeroTabBarBottom);
		if (bottomTabBar != null) {
			bottomTabBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Native tabs require NORMAL launch mode and a config whose nativeTabBar is true; missing
	 * contents or config give false.
	 */
	private boolean isNativeTabBarEnabled() {
		if (LaunchMode.NORMAL != launchMode) {
			return false;
		}

		WebContents c = ContentsManager.getInstance().getCurrentContents(this);
		ContentsConfig config = (null != c) ? c.getConfig() : null;

		return (config != null) ? config.nativeTabBar : false;
	}
	
	/**
	 * Returns null whenever isNativeTabBarEnabled is false or the position is neither TOP nor
	 * BOTTOM, so badge and folder updates then do nothing.
	 */
	private NativeTabBarView getActiveNativeTabBar() {
		WebContents c = ContentsManager.getInstance().getCurrentContents(this);
		ContentsConfig config = (null != c) ? c.getConfig() : null;
		
		NativeTabBarView tabBar = null;
		if (isNativeTabBarEnabled() && config != null) {
			if (ContentsConfig.Position.TOP == config.nativeTabPosition) {
				tabBar = topTabBar;
			} else if (ContentsConfig.Position.BOTTOM == config.nativeTabPosition) {
				tabBar = bottomTabBar;
			}
		}
		
		return tabBar;
	}
	
	/**
	 * Locks orientation only when exactly one side is allowed: portrait only gives PORTRAIT,
	 * landscape only gives LANDSCAPE, and both or neither leave UNSPECIFIED. Without current
	 * contents the orientation is left unchanged.
	 */
	private void applyScreenOrientation() {
		WebContents c = ContentsManager.getInstance().getCurrentContents(this);
		if (c == null) {
			return;
		}

		ContentsConfig config = c.getConfig();
		
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		if (config != null) {
			boolean portrait = config.screenOrientationPortrait;
			if (portrait && !config.screenOrientationLandscape) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			if (!portrait && config.screenOrientationLandscape) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		
		setRequestedOrientation(screenOrientation);
	}
	
	/**
	 * Builds the system UI visibility from the config. Example: statusBar false,
	 * systemUiNavigationBar true and systemUiKeepImmersive true give FULLSCREEN plus
	 * IMMERSIVE_STICKY. Without a config, visibility 0 clears every flag, and ADJUST_RESIZE is
	 * always applied.
	 */
	private void applyWindowFlags() {
		Window window = getWindow();
		if (window == null) {
			return;
		}
		
		WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
		ContentsConfig config = (null != contents) ? contents.getConfig() : null;

		int visibility = 0;

		if (config != null) {
			if (!config.statusBar) {
				visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (!config.systemUiNavigationBar) {
				visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			visibility |= config.systemUiKeepImmersive ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE;
			if (config.statusBarOverlay) {
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		
		int defaultMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		window.setSoftInputMode(defaultMode);	
		window.getDecorView().setSystemUiVisibility(visibility);
	}
	
	/**
	 * May be called from any thread; the fragment work always runs on the UI thread.
	 */
	public void loadUrlOnUiThread(final String url, final boolean reload) {
		runOnUiThread(() -> loadWebViewFragment(url, reload));
	}
	
	/**
	 * Without reload the URL goes to the existing fragment. With reload, the fragment is replaced
	 * by a new one that keeps the same tag and launch mode, so tag lookups such as
	 * getWebViewFragment still find it.
	 */
	private void loadWebViewFragment(String url, boolean reload) {
		if (!started) {
			return;
		}

		WebViewFragment f = getWebViewFragment();
		if (f != null) {
			if (!reload) {
				f.loadUrl(url);
			} else {
				WebViewFragment.LaunchMode lm = f.getLaunchMode();
				String fragmentTag = f.getTag();
				
				WebViewFragment newFragment =
						isNativeTabBarEnabled() ?
							WebViewFragment.newInstance(this, lm, url, currentTabIndex) :
							WebViewFragment.newInstanceWithInjection(this, lm, url, injectionScript, injectionScriptPatterns);
				
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.remove(f);
				transaction.add(R.id.fenmeroFragmentContainer, newFragment, fragmentTag);
				transaction.commit();
			}
		}
	}
	
	/**
	 * Called when the activity is starting.
	 * <p>
	 * Configure several views for the activity UI here.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application application = getApplication();
		if (application instanceof IFenmeroApplication) {
			this.fenmeroApplication = (IFenmeroApplication)application;
		}

		if (fenmeroApplication != null && !fenmeroApplication.isInitialized()) {
			this.screenState = BaseAppActivity.ScreenState.SPLASH_SCREEN;
		} else {
			this.screenState = BaseAppActivity.ScreenState.MAIN_SCREEN;
		}
		
		// Saved state wins over the values just computed from the application.
		restoreScreenState(savedInstanceState);

		// pendingUrl is only stored here; it is used when loadContents creates the first fragment.
		handleIntent(getIntent());

		initViews();

		Window window = getWindow();
		View decorView = window.getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(this);
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BaseAppActivity.INTENT_ACTION_LAUNCHER);
		filter.addAction(BaseAppActivity.INTENT_ACTION_FIRST_TAB);
		filter.addAction(BaseAppActivity.INTENT_ACTION_OTHER_TAB);
		filter.addAction(BaseAppActivity.INTENT_ACTION_CLOSE_LAUNCHER);
		filter.addAction(BaseAppActivity.INTENT_ACTION_SET_TAB_BADGE);
		filter.addAction(BaseAppActivity.INTENT_ACTION_SET_TAB_FOLDER);
		filter.addAction(BaseAppActivity.INTENT_ACTION_LOAD_URL);
		// Tab, badge, folder, close and load URL commands all arrive through this one receiver.
		broadcastManager.registerReceiver(launcherReceiver, filter);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		filter = new IntentFilter();
		filter.addAction(AlertDialogFragment.INTENT_ACTION_ALERT_DIALOG_BUTTON_PRESSED);
		broadcastManager.registerReceiver(alertDialogReceiver, filter);
	}

	/**
	 * Called when the activity is getting destroyed.
	 */
	@Override
	protected final void onDestroy() {
		super.onDestroy();

		// Lets API modules release anything they hold for this activity.
		ApiManager.getInstance().dispatchDestroy(this);

		Window window = getWindow();
		View decorView = window.getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(null);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(launcherReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertDialogReceiver);

		stopContentsUpdateCheck();
		if (contentsExtractingReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(contentsExtractingReceiver);
			contentsExtractingReceiver = null;
		}
	}
	
	/**
	 * Nothing happens without a fragment. Otherwise the fragment gets the first chance at the
	 * intent; if it declines, handleIntent reads the intent again, which also resets launchMode,
	 * the toolbar and the injection settings, and any non-empty pendingUrl is loaded right away.
	 */
	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		ApiManager.getInstance().dispatchNewIntent(this, intent);

		WebViewFragment fragment = getWebViewFragment();
		if (fragment != null) {
			if (!fragment.handleExternalIntent(this, intent)) {
				// handle intent
				handleIntent(intent);
				
				if (pendingUrl != null && !pendingUrl.isEmpty()) {
					fragment.loadUrl(pendingUrl);
				}
			}
		}
	}
	
	@Override
	protected final void onPause() {
		// Cleared before super.onPause, so dialogs requested from here on are not shown.
		resumed = false;
		
		super.onPause();

		ApiManager.getInstance().dispatchPause(this);

		IAdsView adsView = AdsView.createAdsView(this);
		if (adsView != null) {
			adsView.onPause();
		}
	}

	@Override
	protected final void onPostResume() {
		super.onPostResume();
		
		// Clears the flag that onActivityResult set for the security provider dialog.
		if (securityProviderDialogShown) {
			securityProviderDialogShown = false;
		}
	}
	
	/**
	 * Handler for receiving provider installed event.
	 * 
	 * @param updater Security provider updater instance of application security provider.
	 */
	@Override
	public void onProviderInstalled(ISecurityProviderUpdater updater) {
	}

	/**
	 * Handler for receiving provider install failure event.
	 * <p>Shows the Google API availability error dialog for recovery.
	 * 
	 * @param updater Security provider updater instance of application security provider.
	 * @param errorCode The error code.
	 * @param recoveryIntent The recovery intent.
	 */
	@Override
	public void onProviderInstallFailed(ISecurityProviderUpdater updater, int errorCode, Intent recoveryIntent) {
		IFenmeroAddon addon = AddonManager.getSharedInstance().getAddon("googlePlayService");
		if (addon instanceof IGooglePlayServices) {
			IGooglePlayServices googlePlay = (IGooglePlayServices)addon;
			googlePlay.showGoogleApiAvailabilityErrorFragment(this, errorCode, REQUEST_CODE_SECURITY_PROVIDER_UPDATER_ERROR_DIALOG, (dialogInterface -> onProviderInstallerDialogDismissed(updater, dialogInterface)));
		}
	}
	
	/**
	 * Handler for receiving provider installer unavailability.
	 * 
	 * @param updater Security provider updater instance of application security provider.
	 */
	@Override
	public void onProviderInstallerNotAvailable(ISecurityProviderUpdater updater) {
	}

	/**
	 * Dismissing the error dialog is treated the same as the installer being unavailable.
	 */
	private void onProviderInstallerDialogDismissed(ISecurityProviderUpdater updater, DialogInterface dialogInterface) {
		onProviderInstallerNotAvailable(updater);
	}
	
	/**
	 * Request permissions for this app.
	 * @param permissions The name of permission to request.
	 * @param callback The callback interface for handling request permission result.
	 * @return true if called request permission, or false when duplicated request calling.
	 */
	public boolean requestAppPermissions(@NonNull String[] permissions, RequestPermissionsResultCallback callback) {
		if (!permissionRequestPending.compareAndSet(false, true)) {
			// already request is pending
			return false;
		}

		if (callback != null) {
			permissionCallbackRef = new WeakReference(callback);
		} else {
			permissionCallbackRef = null;
		}

		ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_REQUEST_PERMISSIONS);

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionCallbackRef != null) {
			RequestPermissionsResultCallback callback = (RequestPermissionsResultCallback)permissionCallbackRef.get();
			if (callback != null) {
				callback.onRequestPermissionsResult(this, permissions, grantResults);
			}
			permissionCallbackRef = null;
		}

		permissionRequestPending.set(false);
	}

	/**
	 * Recomputes the screen state, because the application may have finished initializing while
	 * this activity was stopped.
	 */
	@Override
	protected final void onRestart() {
		super.onRestart();

		ApiManager.getInstance().dispatchRestart(this);

		Application application = getApplication();
		if (application instanceof IFenmeroApplication) {
			this.fenmeroApplication = (IFenmeroApplication)application;
		}
		
		if (fenmeroApplication != null && !fenmeroApplication.isInitialized()) {
			this.screenState = BaseAppActivity.ScreenState.SPLASH_SCREEN;
		} else {
			this.screenState = BaseAppActivity.ScreenState.MAIN_SCREEN;
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreScreenState(savedInstanceState);
	}
	
	/**
	 * resumed is set before super.onResume, so dialogs requested during the resume can be shown.
	 */
	@Override
	protected final void onResume() {
		resumed = true;
		
		super.onResume();

		ApiManager.getInstance().dispatchResume(this);

		IAdsView adsView = AdsView.createAdsView(this);
		if (adsView != null) {
			adsView.onResume();
		}
		
		// The flags are reapplied on each resume.
		applyWindowFlags();
	}
	
	/**
	 * Saves the screen state and the current tab; restoreScreenState reads a missing
	 * CONTENTS_STATE key as 0, which is NOT_LOADED.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SCREEN_STATE", screenState.value);
		outState.putInt("CURRENT_TAB_INDEX", currentTabIndex);
	}

	/**
	 * Sets started first, because every fragment step below checks it. In NORMAL mode startup
	 * continues only once the service is bound; the other modes go on without the service, so they
	 * load contents but never run an update check.
	 */
	@Override
	protected final void onStart() {
		super.onStart();

		ApiManager.getInstance().dispatchStart(this);

		this.started = true;

		// register battery state change receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_POWER_USAGE_SUMMARY);
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// ACTION_POWER_USAGE_SUMMARY is not a protected broadcast
			registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(batteryReceiver, filter);
		}
		
		// The same permission check guards unregistering in onStop, so register and unregister
		// stay paired.
		boolean hasPermission = PermissionUtility.hasPermission(BaseAppActivity.this, Manifest.permission.ACCESS_NETWORK_STATE);
		if (hasPermission) {
			NetworkConnectivityManager.getInstance().register(BaseAppActivity.this, this);
		}
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BaseAppActivity.this);
		filter = new IntentFilter();
		filter.addAction(BaseAppActivity.INTENT_ACTION_SHOW_FILE_CHOOSER);
		// The file chooser receiver is active only between onStart and onStop.
		broadcastManager.registerReceiver(fileChooserReceiver, filter);

		if (launchMode != LaunchMode.NORMAL) {
			if (fenmeroApplication != null && !fenmeroApplication.isInitialized()) {
				showSplashScreen();
			} else {
				checkForContentsUpdate();
			}
		} else if (contentsUpdateBinder == null) {
			// bind ContentsUpdateService
			Intent intent = new Intent(this, ContentsUpdateService.class);
			// BIND_AUTO_CREATE creates the service if needed; the rest of startup runs in
			// onServiceConnected.
			bindService(intent, contentsUpdateConnection, Context.BIND_AUTO_CREATE);
		} else {
			if (fenmeroApplication != null && !fenmeroApplication.isInitialized()) {
				showSplashScreen();
			} else {
				checkForContentsUpdate();
			}
		}
		
		applyScreenOrientation();
		
		// apply keep screen on flag
		WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
		if (contents != null) {
			ContentsConfig config = contents.getConfig();
			Window window = getWindow();
			if (config != null && config.keepScreenOn) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		
		// Restores tab visibility and the highlight for currentTabIndex after a restart or
		// recreation.
		updateNativeTabFragments();
	}

	/**
	 * Undoes what onStart set up, in roughly reverse order, and clears started last so nothing
	 * here is blocked by it.
	 */
	@Override
	protected final void onStop() {
		super.onStop();

		ApiManager.getInstance().dispatchStop(this);

		// unbind ContentsUpdateService
		if (contentsUpdateBinder != null) {
			// The binder is cleared by hand because unbinding does not call onServiceDisconnected.
			unbindService(contentsUpdateConnection);
			contentsUpdateBinder = null;
		}

		// unregister battery state change receiver
		unregisterReceiver(batteryReceiver);
		
		boolean hasPermission = PermissionUtility.hasPermission(BaseAppActivity.this, Manifest.permission.ACCESS_NETWORK_STATE);
		if (hasPermission) {
			NetworkConnectivityManager.getInstance().unregister(BaseAppActivity.this, this);
		}
		
		LocalBroadcastManager.getInstance(BaseAppActivity.this).unregisterReceiver(fileChooserReceiver);

		// Cancelling the timeout keeps showMainScreen from running while stopped; because the
		// application is still not initialized, the next onStart shows the splash screen again.
		if (null != splashRunnable) {
			handler.removeCallbacks(splashRunnable);
			splashRunnable = null;
		}

		switch (screenState) {
			case SPLASH_SCREEN:
				// An interrupted splash falls back to BOOT_SCREEN, while BOOT_SCREEN and
				// MAIN_SCREEN stay as they are.
				screenState = BaseAppActivity.ScreenState.BOOT_SCREEN;
				break;
			case BOOT_SCREEN:
			case MAIN_SCREEN:
			default:
				break;
		}
		this.started = false;
	}

	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		// Every intent resets the toolbar settings; missing extras give NONE and
		// Integer.MAX_VALUE.
		toolbarPosition = NavigationBarView.ToolbarPosition.fromValue(intent.getIntExtra(INTENT_INT_EXTRA_KEY_TOOLBAR_POSITION, NavigationBarView.ToolbarPosition.NONE.value));
		toolbarColor = intent.getIntExtra(INTENT_INT_EXTRA_KEY_TOOLBAR_COLOR, Integer.MAX_VALUE);
		
		injectionScript = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_INJECTION_SCRIPT);
		injectionScriptPatterns = intent.getBundleExtra(INTENT_BUNDLE_EXTRA_KEY_INJECTION_SCRIPT_PATTERNS);
		
		int lm = intent.getIntExtra(INTENT_INT_EXTRA_KEY_LAUNCH_MODE, LAUNCH_MODE_NORMAL);
		switch (lm) {
			case LAUNCH_MODE_NORMAL:
				launchMode = LaunchMode.NORMAL;
				break;
			case LAUNCH_MODE_LAUNCHER:
				launchMode = LaunchMode.LAUNCHER;
				break;
            case LAUNCH_MODE_FIRST_TAB:
                launchMode = LaunchMode.FIRST_TAB;
                break;
            case LAUNCH_MODE_OTHER_TAB:
                launchMode = LaunchMode.OTHER_TAB;
                break;
			default:
				launchMode = LaunchMode.UNKNOWN;
				break;			
		}
		
		String url = null;
		switch (launchMode) {
		case NORMAL:
			// Only NORMAL launches that are not notifications look at the intent data.
			if (!ACTION_NOTIFICATION.equals(action)) {
				String dataString = intent.getDataString();
				if (dataString != null) {
					Uri uri = Uri.parse(dataString);

					String queryParam = UrlUtility.getQueryParameter(uri, INTENT_STRING_EXTRA_KEY_URL);
					if (queryParam != null) {
						// access to deep link needs to be confirmed with config.xml
						WebContents c = ContentsManager.getInstance().getCurrentContents(this);
						if (c != null) {
							uri = c.resolveUri(this, null, queryParam);
							if (uri != null) {
								Whitelist whitelist = c.getWhitelist();
								if (whitelist != null && whitelist.isAllowedInScope(uri.toString(), Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
									url = queryParam;
								}
							}
						}
					}
				} else {
					// Without data, the url extra is taken as it is, with no whitelist check.
					url = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL);
				}
			} else { // from GCM or Local notification with launch
				url = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL);
			}
			break;
		case LAUNCHER:
			url = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL);
			break;
		case UNKNOWN:
		case FIRST_TAB:
		case OTHER_TAB:
		default:
			break;
		}

		// A FromNotification start parameter overrides the URL in any launch mode, as long as the
		// url extra is present.
		String startParam = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_START_PARAM);
		if (INTENT_STRING_EXTRA_VALUE_FROM_NOTIFICATION.equals(startParam)) {
			String intentUrl = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL);
			if (intentUrl != null) {
				url = intentUrl;
			}
		}
		// Always overwritten, so an intent without a URL clears an earlier pending one.
		pendingUrl = url;

		BaseAppNotification baseAppNotification = BaseAppNotification.getInstance();
		// Every handled intent is also passed to the notification module.
		baseAppNotification.handleNotificationIntent(this, intent);
	}
	
	/**
	 * Restores screen state, contents state and tab index from a Bundle; unknown state numbers
	 * throw IllegalArgumentException. Only LOADED and RUNNING are kept, because the other states
	 * stand for work whose receivers and binder a new instance does not have.
	 */
	private void restoreScreenState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		
		int screenState = savedInstanceState.getInt("SCREEN_STATE");
		switch (screenState) {
		case 0:
			this.screenState = BaseAppActivity.ScreenState.BOOT_SCREEN;
			break;
		case 1:
			this.screenState = BaseAppActivity.ScreenState.SPLASH_SCREEN;
			break;
		case 2:
			this.screenState = BaseAppActivity.ScreenState.MAIN_SCREEN;
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		// A missing key reads as 0, which is NOT_LOADED.
		int contentsState = savedInstanceState.getInt("CONTENTS_STATE");
		switch (contentsState) {
		case 0:
			this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_NOT_LOADED;
			break;
		case 1:
			this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_CHECK_NEW_VERSION;
			break;
		case 2:
			this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_DOWNLOAD;
			break;
		case 3:
			this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_DECRYPT;
			break;
		case 4:
			this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_EXTRACTING;
			break;
		case 5:
			this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_VALIDATION;
			break;
		case 6:
			this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_LOADED;
			break;
		case 7:
			this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_RUNNING;
			break;
		default:
			throw new IllegalArgumentException();
		}

		// Defaults to tab 0 when the key is absent.
		currentTabIndex = savedInstanceState.getInt("CURRENT_TAB_INDEX", 0);

		// only a loaded or running state is kept
		switch (contentsState) {
			case 6:			// CONTENTS_STATE_LOADED
			case 7:			// CONTENTS_STATE_RUNNING
				break;
			default:
				this.contentsState = BaseAppActivity.ContentsState.CONTENTS_STATE_NOT_LOADED;
				break;
		}
	}

	/**
	 * Handler for system UI visibility changes.
	 * 
	 * @param visibility current visibility value passed by SDK.
	 */
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
	}
	
	/**
	 * Starts the chooser Intent stored in the intent extra; onActivityResult later hands the
	 * selection to the static WebView callbacks.
	 */
	private final BroadcastReceiver fileChooserReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && INTENT_ACTION_SHOW_FILE_CHOOSER.equals(intent.getAction())) {
				Intent chooserIntent = (Intent)intent.getParcelableExtra("intent");
				BaseAppActivity.this.startActivityForResult(chooserIntent, REQUEST_CODE_SHOW_FILE_CHOOSER);
			}
		}
		
	};

	/**
	 * Dispatches commands by action. The LAUNCHER action is ignored, the two tab actions load a
	 * URL, and close and load URL finish a LAUNCHER-mode instance. Otherwise load URL works only
	 * when the whitelist allows the raw url extra in launch URL scope.
	 */
	private final BroadcastReceiver launcherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BaseAppActivity.INTENT_ACTION_LAUNCHER.equals(action)) {
				return;
			}
			if (BaseAppActivity.INTENT_ACTION_FIRST_TAB.equals(action)
					|| BaseAppActivity.INTENT_ACTION_OTHER_TAB.equals(action)) {
				BaseAppActivity.handleLoadUrlIntent(BaseAppActivity.this, intent);
			} else if (BaseAppActivity.INTENT_ACTION_CLOSE_LAUNCHER.equals(action)) {
				if (launchMode == LaunchMode.LAUNCHER) {
					finish();
				}
			} else if (BaseAppActivity.INTENT_ACTION_SET_TAB_BADGE.equals(action)) {
				BaseAppActivity.handleTabBadgeIntent(BaseAppActivity.this, intent);
			} else if (BaseAppActivity.INTENT_ACTION_SET_TAB_FOLDER.equals(action)) {
				BaseAppActivity.handleTabFolderIntent(BaseAppActivity.this, intent);
			} else if (BaseAppActivity.INTENT_ACTION_LOAD_URL.equals(action)) {
				if (launchMode == LaunchMode.LAUNCHER) {
					finish();
					return;
				}
				WebViewFragment fragment = getWebViewFragment();
				if (fragment != null) {
					String url = intent.getStringExtra(BaseAppActivity.INTENT_STRING_EXTRA_KEY_URL);
					WebContents contents = ContentsManager.getInstance().getCurrentContents(BaseAppActivity.this);
					Whitelist whitelist = contents == null ? null : contents.getWhitelist();
					if (whitelist != null && whitelist.isAllowedInScope(url, Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
						fragment.loadUrl(url);
					}
				}
			}
		}
	};

	/**
	 * Stores the folder on the current contents and rebuilds the tab items, since getTabBarItems
	 * may change with it; nothing happens when native tabs are off.
	 */
	static void handleTabFolderIntent(final BaseAppActivity activity, Intent intent) {
		if (!activity.isNativeTabBarEnabled()) {
			return;
		}

		WebContents contents = ContentsManager.getInstance().getCurrentContents(activity);
		if (contents != null) {
			String folder = intent.getStringExtra(BaseAppActivity.INTENT_STRING_EXTRA_KEY_TAB_FOLDER);
			contents.setTabFolder(activity, folder);
			NativeTabBarView tabBar = activity.getActiveNativeTabBar();
			if (tabBar != null) {
				tabBar.setTabItems(contents.getTabBarItems(activity), activity.currentTabIndex);
			}
		}
	}

	/**
	 * The tab index extra counts from 1. Example: index 2 and number 5 set badge 5 on tab 1; a
	 * missing index reads as -1 and is ignored.
	 */
	static void handleTabBadgeIntent(BaseAppActivity activity, Intent intent) {
		int tabIndex = intent.getIntExtra(BaseAppActivity.INTENT_INT_EXTRA_KEY_TAB_INDEX, -1);
		int badgeNumber = intent.getIntExtra(BaseAppActivity.INTENT_INT_EXTRA_KEY_TAB_BADGE_NUMBER, -1);
		if (tabIndex > 0) {
			NativeTabBarView tabBar = activity.getActiveNativeTabBar();
			if (tabBar != null) {
				tabBar.setBadgeCount(tabIndex - 1, badgeNumber);
			}
		}
	}

	/**
	 * A LAUNCHER-mode instance is finished, yet the code below still runs. The tab index extra
	 * counts from 1: an extra of 3 selects tab 2, while a missing extra becomes -2 and keeps the
	 * current tab.
	 */
	static void handleLoadUrlIntent(final BaseAppActivity activity, Intent intent) {
		if (LaunchMode.LAUNCHER == activity.launchMode) {
			activity.finish();
		}

		String url = intent.getStringExtra(BaseAppActivity.INTENT_STRING_EXTRA_KEY_URL);
		int tabIndex = intent.getIntExtra(BaseAppActivity.INTENT_INT_EXTRA_KEY_TAB_INDEX, -1);
		tabIndex--;

		if (tabIndex >= 0 && activity.currentTabIndex != tabIndex) {
			activity.currentTabIndex = tabIndex;
			activity.updateNativeTabFragments();
		}
		
		WebContents contents = ContentsManager.getInstance().getCurrentContents(activity);
		if (contents != null) {
			if (url != null) {
				// The URL is resolved against the current contents before it is loaded; a null
				// result keeps the raw string.
				Uri uri = contents.resolveUri(activity, null, url);
				if (uri != null) {
					url = uri.toString();
				}
			}
		}

		WebViewFragment fragment = activity.getWebViewFragment();
		if (fragment != null) {
			fragment.loadUrl(url);
		}
	}
	
	/**
	 * Only ACTION_BATTERY_CHANGED is forwarded. Example: an EXTRA_PLUGGED value of 0 means not
	 * charging, and a missing level reads as 0.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				WebViewFragment fragment = getWebViewFragment();
				if (fragment != null) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					// plugged into AC, USB or wireless charger
					boolean isCharging = (plugged == BatteryManager.BATTERY_PLUGGED_AC
							|| plugged == BatteryManager.BATTERY_PLUGGED_USB
							|| plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
					fragment.notifyBatteryChanged(level, isCharging);
				}
			}
		}
	};

	/**
	 * A non-null token is passed to the fragment that getWebViewFragment returns.
	 */
	private final BroadcastReceiver registrationTokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_GCM_REGISTRATION_TOKEN_RECEIVED.equals(intent.getAction())) {
				String token = intent.getStringExtra(INTENT_STRING_EXTRA_REGISTRATION_TOKEN);
				if (token != null) {
					WebViewFragment fragment = getWebViewFragment();
					if (fragment != null) {
						fragment.notifyPushTokenReceived(token);
					}
				}
			}
		}
	};

	/**
	 * Dialog results are matched by tag. For contents_update the negative button stops the check
	 * and the positive button starts the download; for terminate_application the positive button
	 * finishes the activity. Other buttons and tags are ignored.
	 */
	private final BroadcastReceiver alertDialogReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && AlertDialogFragment.INTENT_ACTION_ALERT_DIALOG_BUTTON_PRESSED.equals(intent.getAction())) {
				// Alert dialog button pressed通知
				String tag = intent.getStringExtra(AlertDialogFragment.INTENT_PARAM_TAG);
				int button = intent.getIntExtra(AlertDialogFragment.INTENT_PARAM_BUTTON, -1);
				if ("contents_update".equals(tag)) {
					// Contents更新確認
					if (AlertDialogFragment.BUTTON_NEGATIVE == button) {
						stopContentsUpdateCheck();
					} else if (AlertDialogFragment.BUTTON_POSITIVE == button) {
						startContentsUpdate();
					}
				} else if ("terminate_application".equals(tag)) {
					if (AlertDialogFragment.BUTTON_POSITIVE == button) {
						finish();
					}
				}
			}
		}
	};
	
	/**
	 * Interface for handling permission results.
	 */
	public interface RequestPermissionsResultCallback {
		/**
		 * Callback invokes after requesting permissions.
		 * @param activity The activity.
		 * @param permissions The requested permissions.
		 * @param grantResults The granted results of the permissions, which is the result of the permission array.
		 */
		void onRequestPermissionsResult(@NonNull BaseAppActivity activity, @NonNull String[] permissions, @NonNull int[] grantResults);
	}
}
