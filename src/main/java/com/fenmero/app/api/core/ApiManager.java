/*
 * A process-wide singleton that passes activity lifecycle callbacks and web view events on to
 * listeners. init runs once per init/shutdown cycle. It clears the seven lifecycle lists under a
 * lock, then calls the application-create handler of each non-null entry in ApiClass.classInfos,
 * passing the application context and this manager, and only then sets the initialized flag. Each
 * lifecycle dispatch method walks its own list in insertion order and calls that list's single
 * no-argument callback, so the activity and intent parameters are not passed on. Web view events
 * use a separate plain ArrayList that is walked by index.
 */
package com.fenmero.app.api.core;

import android.content.Intent;

import com.fenmero.app.BaseApplication;
import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.views.AppWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ApiManager {

    /**
     * Each of the seven callback interfaces has a single no-argument method, so a lambda or method
     * reference can stand for one lifecycle step.
     */
    @FunctionalInterface
    public interface ActivityOnNewIntent { void onNewIntent(); }
    @FunctionalInterface
    public interface ActivityOnStart { void onStart(); }
    @FunctionalInterface
    public interface ActivityOnResume { void onResume(); }
    @FunctionalInterface
    public interface ActivityOnPause { void onPause(); }
    @FunctionalInterface
    public interface ActivityOnStop { void onStop(); }
    @FunctionalInterface
    public interface ActivityOnRestart { void onRestart(); }
    @FunctionalInterface
    public interface ActivityOnDestroy { void onDestroy(); }

    /**
     * Receives the web view that raised the event. dispatchWebViewEvent casts each stored entry to
     * this type before calling it.
     */
    public interface WebViewEventListener {
        void onWebViewEvent(AppWebView webView);
    }

    /**
     * These are raw synchronized lists, so a single add, remove or clear call is locked on the
     * list. The iterators in the dispatch methods are not locked, so a change from another thread
     * during dispatch can throw ConcurrentModificationException.
     */
    private final List newIntentListeners = Collections.synchronizedList(new ArrayList());
    private final List startListeners = Collections.synchronizedList(new ArrayList());
    private final List resumeListeners = Collections.synchronizedList(new ArrayList());
    private final List pauseListeners = Collections.synchronizedList(new ArrayList());
    private final List stopListeners = Collections.synchronizedList(new ArrayList());
    private final List restartListeners = Collections.synchronizedList(new ArrayList());
    private final List destroyListeners = Collections.synchronizedList(new ArrayList());
    /**
     * Guards only the clearing step in init. The initialized flag is read and written outside this
     * lock.
     */
    private final Object lock = new Object();
    private boolean initialized = false;
    /**
     * This list is unsynchronized, unlike the lifecycle lists. Its entries are added as AppWebView
     * objects and read back as WebViewEventListener.
     */
    private final ArrayList webViewListeners = new ArrayList();

    /**
     * Holder idiom: the JVM creates InstanceHolder.instance on first access, and class
     * initialization makes that creation thread-safe.
     */
    public static ApiManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Package-private, so code outside this package reaches the manager only through getInstance.
     */
    ApiManager() {
    }

    public final void init(BaseApplication context) {
        // Repeated init calls do nothing until shutdown resets the flag.
        if (this.initialized) {
            return;
        }

        // Clearing first means an init after shutdown starts from empty lists instead of keeping
        // listeners from the previous cycle.
        synchronized (this.lock) {
            this.newIntentListeners.clear();
            this.startListeners.clear();
            this.resumeListeners.clear();
            this.pauseListeners.clear();
            this.stopListeners.clear();
            this.restartListeners.clear();
            this.destroyListeners.clear();
        }

        Iterator it = ApiClass.classInfos.values().iterator();
        while (it.hasNext()) {
            ApiClassInfo apiClass = (ApiClassInfo) it.next();
            // Null map values are skipped, and entries without an application-create handler are
            // passed over.
            if (apiClass == null) {
                continue;
            }
            if (apiClass.applicationCreateHandler != null) {
                apiClass.applicationCreateHandler.onCreate(context.getApplicationContext(), this);
            }
        }

        // The flag is set only after every handler returns. If a handler throws, the manager stays
        // uninitialized and a later init reruns all handlers from the start.
        this.initialized = true;
    }

    public final void shutdown(BaseApplication context) {
        if (!this.initialized) {
            return;
        }

        Iterator it = ApiClass.classInfos.values().iterator();
        while (it.hasNext()) {
            it.next();
        }

        // Resetting the flag lets the next init clear the lists and rerun every handler.
        this.initialized = false;
    }

    public final void dispatchNewIntent(BaseAppActivity activity, Intent intent) {
        // Listeners run in the order they were added, and an exception from one stops the ones
        // after it.
        Iterator it = this.newIntentListeners.iterator();
        while (it.hasNext()) {
            ((ActivityOnNewIntent) it.next()).onNewIntent();
        }
    }

    public final void dispatchStart(BaseAppActivity activity) {
        Iterator it = this.startListeners.iterator();
        while (it.hasNext()) {
            ((ActivityOnStart) it.next()).onStart();
        }
    }

    public final void dispatchResume(BaseAppActivity activity) {
        Iterator it = this.resumeListeners.iterator();
        while (it.hasNext()) {
            ((ActivityOnResume) it.next()).onResume();
        }
    }

    public final void dispatchPause(BaseAppActivity activity) {
        Iterator it = this.pauseListeners.iterator();
        while (it.hasNext()) {
            ((ActivityOnPause) it.next()).onPause();
        }
    }

    public final void dispatchStop(BaseAppActivity activity) {
        Iterator it = this.stopListeners.iterator();
        while (it.hasNext()) {
            ((ActivityOnStop) it.next()).onStop();
        }
    }

    public final void dispatchRestart(BaseAppActivity activity) {
        Iterator it = this.restartListeners.iterator();
        while (it.hasNext()) {
            ((ActivityOnRestart) it.next()).onRestart();
        }
    }

    public final void dispatchDestroy(BaseAppActivity activity) {
        Iterator it = this.destroyListeners.iterator();
        while (it.hasNext()) {
            ((ActivityOnDestroy) it.next()).onDestroy();
        }
    }

    /**
     * There is no duplicate check, so a view added twice receives each event twice. remove drops
     * only the first occurrence.
     */
    public final void addWebViewListener(AppWebView webView) {
        this.webViewListeners.add(webView);
    }

    public final void removeWebViewListener(AppWebView webView) {
        this.webViewListeners.remove(webView);
    }

    public final void dispatchWebViewEvent(AppWebView webView) {
        // The size is read once before the loop, so the list must not shrink during dispatch. A
        // listener added during dispatch is not called in that round.
        ArrayList listeners = this.webViewListeners;
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            ((WebViewEventListener) listeners.get(i)).onWebViewEvent(webView);
        }
    }

    static final class InstanceHolder {
        static final ApiManager instance = new ApiManager();
    }
}
