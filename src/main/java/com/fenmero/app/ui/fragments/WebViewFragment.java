/*
 * Hosts a single AppWebView in a fragment and connects it to the app's contents configuration,
 * slide menus, pull-to-refresh and app-wide events. The factory methods pack the launch URL,
 * launch mode, tab index and an optional injection script and pattern into the arguments. onCreate
 * reads those arguments. onCreateView then inflates a layout chosen from the current
 * ContentsConfig and wires the web view and slide menus to this fragment as their listener. The
 * first page load is deferred to onStart or onHiddenChanged, and only happens while the web view
 * has no URL. Lifecycle calls, key events, activity results and device notifications are forwarded
 * to the web view. The fragment also registers itself with the application as a lifecycle listener
 * between onActivityCreated and onDetach.
 */
package com.fenmero.app.ui.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmero.app.ActivityLifecycleListener;
import com.fenmero.app.IFenmeroApplication;
import com.fenmero.app.R;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.SlideMenuItem;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.views.AppWebView;
import com.fenmero.app.ui.views.SlideMenuView;

/**
 * One instance serves as the slide menu click listener, the swipe refresh listener and scroll
 * callback, the web view client listener and the application lifecycle listener. Most callbacks
 * therefore check webView for null, because it only exists after onCreateView finds it in the
 * layout.
 */
final public class WebViewFragment extends Fragment implements
        ActivityLifecycleListener,
        SlideMenuView.OnSlideMenuClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnChildScrollUpCallback,
        AppWebView.ClientListener,
        IWebViewFragment {

    /**
     * Argument keys written by newInstanceFull and read back in onCreate; the type word in each
     * constant name matches the Bundle getter used for it. PRELOAD is read in onCreate but never
     * written by the factories here, so it takes its false default.
     */
    public static final String ARGUMENTS_STRING_BUNDLE_KEY_LAUNCH_URL = "ARGUMENTS_BUNDLE_KEY_LAUNCH_URL";
    public static final String ARGUMENTS_INT_BUNDLE_KEY_LAUNCH_MODE = "ARGUMENTS_BUNDLE_KEY_LAUNCH_MODE";
    public static final String ARGUMENTS_INT_BUNDLE_KEY_TAB_INDEX = "ARGUMENTS_BUNDLE_KEY_TAB_INDEX";
    public static final String ARGUMENTS_BOOLEAN_BUNDLE_KEY_PRELOAD = "ARGUMENTS_BUNDLE_KEY_PRELOAD";
    public static final String ARGUMENTS_STRING_BUNDLE_KEY_INJECTION_SCRIPT = "ARGUMENTS_BUNDLE_KEY_INJECTION_SCRIPT";
    public static final String ARGUMENTS_BUNDLE_BUNDLE_KEY_INJECTION_SCRIPT_PATTERN = "ARGUMENTS_BUNDLE_KEY_INJECTION_SCRIPT_PATTERN";

    // 子画面の起動モード.
    public enum LaunchMode {
        NORMAL(0),
        LAUNCHER(1),
        FIRST_TAB(2),
        OTHER_TAB(3);

        /**
         * Stored in bundles as the mode's integer. onCreate's argument path uses it directly as an
         * index into values(), so each value must equal the constant's declaration position.
         */
        public final int value;

        LaunchMode(final int value) {
            this.value = value;
        }

        /**
         * Returns a separate copy of the constants array, so a caller that changes it cannot
         * affect anyone else.
         */
        public static LaunchMode[] getValues() {
            return LaunchMode.values().clone();
        }

    }

    /**
     * Stays NORMAL when the arguments carry a mode number outside the enum's range.
     */
    private LaunchMode launchMode = LaunchMode.NORMAL;
    /**
     * Stays null until onCreate; it is the page loaded on first show, the fallback for
     * loadUrl(null) and the injection target URL.
     */
    private String launchUrl = null;
    /**
     * -1 means no tab; it is the default when the key is missing, and newInstanceWithInjection
     * always passes it.
     */
    private int tabIndex;
    private boolean preload = false;
    private String injectionScript;
    private Bundle injectionScriptPattern;
    private AppWebView webView;
    private ProgressBar progressBar;
    private SlideMenuView topSlideMenu;
    private SlideMenuView bottomSlideMenu;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set true once onCreateView has wired a web view, and reset in onDestroyView.
     */
    private boolean contentLoaded = false;


    /**
     * Shows at most one slide menu and fills it with the current contents' items. Example: mode
     * NORMAL, nativeSlideMenu true, nativeTabBar false, position BOTTOM gives top GONE, bottom
     * VISIBLE and the bottom menu set up. In LAUNCHER mode, or when a native tab bar exists, both
     * menus are hidden.
     */
    private void updateSlideMenus() {
        final Context context = getContext();
        if (context != null) {
            WebContents contents = ContentsManager.getInstance().getCurrentContents(context);
            if (contents != null) {
                final ContentsConfig config = contents.getConfig();
                if (config != null) {
                    View topSlideMenuView = null;
                    View bottomSlideMenuView = null;
                    SlideMenuView selectSlideMenu = null;

                    // The slide menu is used outside LAUNCHER mode, when enabled and no native tab bar is shown
                    if (LaunchMode.LAUNCHER != launchMode && config.nativeSlideMenu && ! config.nativeTabBar) {
                        topSlideMenuView = topSlideMenu;
                        selectSlideMenu = topSlideMenu;
                        if (ContentsConfig.Position.BOTTOM == config.nativeSlideMenuPosition) {
                            topSlideMenuView = null;
                            bottomSlideMenuView = bottomSlideMenu;
                            selectSlideMenu = bottomSlideMenu;
                        }
                    }

                    // Any menu that was not chosen is hidden; the null checks cover layouts that
                    // lack one of the menu views.
                    if (topSlideMenu != null) {
                        topSlideMenu.setVisibility(topSlideMenuView == null ? View.GONE : View.VISIBLE);
                    }
                    if (bottomSlideMenu != null) {
                        bottomSlideMenu.setVisibility(bottomSlideMenuView == null ? View.GONE : View.VISIBLE);
                    }
                    // When the contents return no items, the chosen menu keeps whatever it was set
                    // up with before.
                    if (selectSlideMenu != null) {
                        SlideMenuItem[] menuItems = contents.getSlideMenuItems(getContext());
                        if (menuItems != null) {
                            selectSlideMenu.setup(menuItems);
                        }
                    }
                }
            }
        }
    }


    /**
     * Creates a fragment with no injection script or pattern.
     */
    public static WebViewFragment newInstance(Context context, LaunchMode launchMode, String launchUrl, int tabIndex) {
        return newInstanceFull(context, launchMode, launchUrl, tabIndex, null, null);
    }

    public static WebViewFragment newInstanceFull(
            final Context context,
            final LaunchMode launchMode,
            final String launchUrl,
            final int tabIndex,
            final String injectionScript,
            final Bundle injectionScriptPattern) {

        final Bundle args = new Bundle();
        // Leaving the key out when the URL is null lets onCreate's getString return null.
        if (launchUrl != null) {
            args.putString(ARGUMENTS_STRING_BUNDLE_KEY_LAUNCH_URL,
                    launchUrl);
        }
        // launchMode must be non-null here, since its value is read unconditionally.
        args.putInt(ARGUMENTS_INT_BUNDLE_KEY_LAUNCH_MODE, launchMode.value);
        args.putInt(ARGUMENTS_INT_BUNDLE_KEY_TAB_INDEX, tabIndex);
        if(injectionScript != null) {
            args.putString(ARGUMENTS_STRING_BUNDLE_KEY_INJECTION_SCRIPT, injectionScript);
        }
        if(injectionScriptPattern != null) {
            args.putBundle(ARGUMENTS_BUNDLE_BUNDLE_KEY_INJECTION_SCRIPT_PATTERN, injectionScriptPattern);
        }
        // Fragment.instantiate builds the class by name through its public no-argument constructor
        // and attaches args; the cast is guarded so a mismatch yields null.
        Fragment fragment = Fragment.instantiate(context,
                WebViewFragment.class.getName(), args);
        if (fragment instanceof WebViewFragment) {
            return (WebViewFragment) fragment;
        }
        return null;
    }

    public static WebViewFragment newInstanceWithInjection(
            final Context context,
            final LaunchMode launchMode,
            final String launchUrl,
            final String injectionScript,
            final Bundle injectionScriptPattern) {
        return newInstanceFull(context, launchMode, launchUrl, -1, injectionScript, injectionScriptPattern);
    }

    @Override
    public void onDestroyView() {
        contentLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Undoes the registration made in onActivityCreated, so the application stops delivering
        // foreground and background events to a detached fragment.
        Activity activity = getActivity();
        if (activity != null) {
            Application application = activity.getApplication();
            if (application instanceof IFenmeroApplication) {
                ((IFenmeroApplication) application).removeLifecycleListener(this);
            }
        }
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tab fragments are switched with show and hide. Showing one loads launchUrl the first
        // time, when getUrl is still null, and sends notifyAppear on every show.
        if(!hidden) {
            if(launchMode == LaunchMode.FIRST_TAB || launchMode == LaunchMode.OTHER_TAB) {
                if(webView != null) {
                    if(webView.getUrl() == null) {
                        webView.loadUrl(launchUrl);
                    }
                    webView.notifyAppear();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Returns false when there is no web view, so the caller handles the key itself.
     */
    public boolean handleKeyEvent(final KeyEvent event) {
        return webView != null && webView.handleKeyEvent(event);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys differ from the argument keys; onViewStateRestored and onCreate read them
        // back.
        bundle.putString("LAUNCH_URL", launchUrl);
        bundle.putInt("LAUNCH_MODE", launchMode.value);
        bundle.putInt("TAB_INDEX", tabIndex);
        bundle.putBoolean("PRELOAD", preload);
        if (webView != null) {
            // The web view writes its own state into the same bundle.
            webView.onSaveState(bundle);
        }
    }

    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webView != null) {
            // A hidden tab skips the initial load; onHiddenChanged performs it when the tab is
            // shown. Because of the null URL check, a restart does not reload a page that is
            // already open.
            if (!this.isHidden()) {
                if (webView.getUrl() == null) {
                    webView.loadUrl(launchUrl);
                }
            }
            // Sent whether or not the fragment is hidden.
            webView.onActivityStart();
        }
    }

    public boolean goBackIfPossible() {
        return webView != null && webView.goBackIfPossible();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (webView != null) {
            webView.onActivityStop();
        }
    }

    public void notifyBatteryChanged(final int level, final boolean isCharging) {
        if(this.webView != null) {
            this.webView.notifyBatteryChanged(level, isCharging);
        }
    }

    public void notifyNetworkChanged(final boolean connected) {
        if(this.webView != null) {
            this.webView.notifyNetworkChanged(connected);
        }
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        // The bundle is null when there is no saved state to restore.
        if (bundle == null) {
            return;
        }
        launchUrl = bundle.getString("LAUNCH_URL", null);
        // Maps the stored integer back to a mode, for example 2 to FIRST_TAB. Any value outside 0
        // to 3 throws IllegalArgumentException instead of being ignored.
        switch (bundle.getInt("LAUNCH_MODE", LaunchMode.NORMAL.value)) {
            case 0:
                launchMode = LaunchMode.NORMAL;
                break;
            case 1:
                launchMode = LaunchMode.LAUNCHER;
                break;
            case 2:
                launchMode = LaunchMode.FIRST_TAB;
                break;
            case 3:
                launchMode = LaunchMode.OTHER_TAB;
                break;
            default:
                throw new IllegalArgumentException();
        }
        // A missing key gives -1, meaning no tab.
        tabIndex = bundle.getInt("TAB_INDEX", -1);
        preload = bundle.getBoolean("PRELOAD", false);
    }

    public void notifyPushTokenReceived(String token) {
        if(webView != null) {
            webView.notifyPushTokenReceived(token);
        }
    }

    public void notifyKeyboardToggled(boolean shown) {
        if(webView != null) {
            webView.notifyKeyboardToggled(shown);
        }
    }

    public boolean handleExternalIntent(final Activity activity, final Intent intent) {
        return webView != null && webView.handleIntent(activity, intent);
    }

    public void openInExternalBrowser() {
        if (webView != null) {
            // Opens the page currently shown, not launchUrl, in whatever activity handles
            // ACTION_VIEW for that URI.
            String url = webView.getUrl();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void goBack() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    public void goForward() {
        if (webView != null) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    }

    @Override
    public void onPageStarted(final AppWebView appWebView, final String url) {
        // Shown at every page start and hidden again in onPageFinished.
        progressBar.setVisibility(View.VISIBLE);
    }

    public void loadUrl(final String url) {
        if(this.webView != null) {
            // Passing null reloads the launch URL instead of a new address.
            this.webView.loadUrl((url == null) ? this.launchUrl : url);
        }
    }

    public void reload() {
        if(this.webView != null) {
            this.webView.reload();
        }
    }

    @Override
    public void onPageFinished(final AppWebView appWebView, final String url) {
        // Besides hiding the progress bar, this ends the refresh spinner and re-enables the swipe
        // gesture that onRefresh disabled.
        progressBar.setVisibility(View.GONE);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View child) {
        // Refresh is allowed only when the page is scrolled to the top: scrollY 0 returns false
        // and lets the pull start, while scrollY 120 returns true and the web view scrolls
        // instead.
        return webView != null && webView.getScrollY() > 0;
    }

    @Override
    public void onForeground(final Activity activity) {
        if (webView != null) {
            webView.notifyActivityForeground(activity);
        }
    }

    @Override
    public void onMenuItemClick(SlideMenuItem item) {
        // Items without a URL do nothing when clicked.
        if (null != item.url && webView != null) {
            Context context = webView.getContext();
            WebContents contents = ContentsManager.getInstance()
                    .getCurrentContents(context);

            if (contents != null) {
                // Resolves the item's URL against the current contents with no base; a null result
                // falls through to loading the raw URL.
                Uri resolveUri = contents.resolveUri(context, null, item.url);
                if (resolveUri != null) {
                    webView.loadUrl(resolveUri.toString());
                    return;
                }
            }

            // Fall back to the unresolved URL
            webView.loadUrl(item.url);
        }
    }

    @Override
    public void onBackground(final Activity activity) {
        if (webView != null) {
            webView.notifyActivityBackground(activity);
        }
    }

    @Override
    public void onRefresh() {
        // The gesture stays disabled during the reload, so a second pull cannot start before
        // onPageFinished runs.
        if (this.webView != null) {
            this.webView.reload();
            if (this.swipeRefreshLayout != null) {
                this.swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onContentsUpdated() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The update may arrive off the main thread, and updateSlideMenus changes view visibility,
        // so it is posted to the UI thread. It is skipped when the fragment has no activity.
        activity.runOnUiThread(() -> updateSlideMenus());
    }

    @Override
    public void loadUrl(final AppWebView appWebView, final String url) {
        // Page loads requested by the web view are handed to the hosting activity; outside a
        // BaseAppActivity they are dropped.
        FragmentActivity activity = getActivity();
        if (!(activity instanceof BaseAppActivity)) {
            return;
        }
        ((BaseAppActivity) activity).loadUrlOnUiThread(url, true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registration starts the onForeground and onBackground callbacks; onDetach removes it.
        Activity activity = getActivity();
        if (activity != null) {
            Application application = activity.getApplication();
            if (application instanceof IFenmeroApplication) {
                ((IFenmeroApplication) application).addLifecycleListener(this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            webView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (webView != null) {
            // Low memory is reported to the web view through notifyDestroy; the view itself stays
            // in place.
            webView.notifyDestroy();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Saved state is read first and the arguments are read afterwards, so arguments win.
        // Example: saved LAUNCH_URL is A and the arguments have no URL key; getString then returns
        // null and launchUrl ends up null, not A.
        if (bundle != null) {
            launchUrl = bundle.getString("LAUNCH_URL", null);
            switch (bundle.getInt("LAUNCH_MODE", LaunchMode.NORMAL
                    .value)) {
                case 0:
                    launchMode = LaunchMode.NORMAL;
                    break;
                case 1:
                    launchMode = LaunchMode.LAUNCHER;
                    break;
                case 2:
                    launchMode = LaunchMode.FIRST_TAB;
                    break;
                case 3:
                    launchMode = LaunchMode.OTHER_TAB;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            tabIndex = bundle.getInt("TAB_INDEX", -1);
            preload = bundle.getBoolean("PRELOAD", false);
        }


        final Bundle args = this.getArguments();
        if (args == null) {
            return;
        }
        launchUrl = args
                .getString(ARGUMENTS_STRING_BUNDLE_KEY_LAUNCH_URL);

        // An unknown launch mode keeps the current one
        try {
            // The stored number indexes values() directly. A missing key reads 0 and gives NORMAL;
            // a number such as 7 throws, is caught, and leaves the earlier mode in place.
            launchMode = LaunchMode.values()[args
                    .getInt(ARGUMENTS_INT_BUNDLE_KEY_LAUNCH_MODE)];
        } catch (Exception e) {
        }

        tabIndex = args.getInt(
                ARGUMENTS_INT_BUNDLE_KEY_TAB_INDEX, -1);

        // Missing key gives false.
        preload = args.getBoolean(ARGUMENTS_BOOLEAN_BUNDLE_KEY_PRELOAD, false);


        // Both stay null when the factory was given none; they are passed to the web view in
        // onCreateView.
        injectionScript = args.getString(ARGUMENTS_STRING_BUNDLE_KEY_INJECTION_SCRIPT, null);
        injectionScriptPattern = args.getBundle(ARGUMENTS_BUNDLE_BUNDLE_KEY_INJECTION_SCRIPT_PATTERN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        final Context context = getContext();
        if (context == null) {
            return null;
        }

        ContentsConfig contentsConfig = null;

        WebContents contents = ContentsManager.getInstance()
                .getCurrentContents(context);
        if (contents != null) {
            contentsConfig = contents.getConfig();
        }

        // The pull-to-refresh layout is used only when a config exists and enables pullToRefresh.
        // With no contents or no config, the plain layout is used.
        final View view = inflater.inflate(contentsConfig != null && contentsConfig.pullToRefresh ?
                        R.layout.fenmero_fragment_webview_refresh :
                        R.layout.fenmero_fragment_webview,
                container, false);
        if (view != null) {

            // Refresh wiring only happens when the inflated root is itself a SwipeRefreshLayout;
            // otherwise swipeRefreshLayout stays null and the refresh callbacks skip it.
            if (view instanceof SwipeRefreshLayout) {
                this.swipeRefreshLayout = (SwipeRefreshLayout) view;
                swipeRefreshLayout.setOnRefreshListener(this);
                swipeRefreshLayout.setOnChildScrollUpCallback(this);
            }

            this.webView = (AppWebView) view
                    .findViewById(R.id.fenmeroWebView);
            this.progressBar = (ProgressBar) view
                    .findViewById(R.id.fenmeroProgress);
            if (webView != null) {
                webView.setWebViewFragment(this);
                webView.setClientListener(this);
                // Injection settings are applied before any load, because the first loadUrl comes
                // later, in onStart or onHiddenChanged.
                webView.setInjectionTargetUrl(launchUrl);
                webView.setInjectionScript(injectionScript);
                webView.setInjectionScriptPattern(injectionScriptPattern);
                contentLoaded = true;
            }

            topSlideMenu = (SlideMenuView) view
                    .findViewById(R.id.fenmeroSlideMenuScrollTop);
            if(topSlideMenu != null) {
                topSlideMenu.setOnSlideMenuClickListener(this);
            }
            bottomSlideMenu = (SlideMenuView) view
                    .findViewById(R.id.fenmeroSlideMenuScrollBottom);
            if(bottomSlideMenu != null) {
                bottomSlideMenu.setOnSlideMenuClickListener(this);
            }

            // Runs after both menu views are looked up, since it sets their visibility and
            // contents.
            updateSlideMenus();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Releases the web view when the fragment itself is destroyed, not when only its view is
        // torn down.
        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }
}
