/*
 * Routes WebView API traffic and host events to per-session ApiDispatcher objects and to page
 * JavaScript. Dispatchers live in a synchronized map keyed by session id. dispatchApiRequest
 * creates a dispatcher when a page sends an init request, and onApiInitCompleted registers it once
 * the dispatcher reports back. Each host callback (lifecycle, battery, keys, network, intents)
 * first forwards to every registered dispatcher and then, where relevant, fires a matching event
 * into the page. detachView releases and drops the dispatchers bound to one view.
 */
package com.fenmero.app.ui.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.fenmero.app.api.core.ApiDispatcher;
import com.fenmero.app.utilities.UrlUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as both completion callbacks passed to ApiDispatcher.dispatch, so init completion comes
 * back to this same object.
 */
abstract class AppWebViewClient extends WebViewClient implements ApiDispatcher.ApiInitCompletedCallback, ApiDispatcher.ApiEnqueueCompletedCallback {

    @Override
    public void onApiInitCompleted(ApiDispatcher dispatcher, String sessionId) {
        // From here on the dispatcher is reached by session_id lookups and by every fan-out below;
        // before this it is reachable only through dispatcherRef. A second init for the same
        // session id replaces the earlier entry.
        dispatchers.put(sessionId, dispatcher);
    }

    @Override
    public void onApiEnqueueCompleted(ApiDispatcher dispatcher, String sessionId) {
    }

    /**
     * Maps session id strings to ApiDispatcher values; the map is raw, so values are cast on
     * lookup. Collections.synchronizedMap serializes single get, put and remove calls.
     */
    private final Map dispatchers;

    /**
     * Weak reference to the dispatcher most recently created for an init request. It serves
     * requests that carry no session_id, and it can read as null once the dispatcher has no other
     * strong reference.
     */
    private WeakReference dispatcherRef;

    AppWebViewClient() {
        dispatchers = Collections.synchronizedMap(new HashMap());
    }

    /**
     * Only forwards teardown to each dispatcher; the map keeps its entries.
     */
    final void onDestroy() {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onDestroy();
        }
    }

    final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void onSaveState(Bundle outState) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onSaveState(outState);
        }
    }

    /**
     * Dispatchers are told first, then the page receives the "background" event.
     */
    final void onBackground(AppWebView view) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onBackground();
        }
        view.fireHtmlEvent("background");
    }

    final void onBatteryChanged(final AppWebView view, int level, boolean isCharging) {
        String event = null;
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onBatteryChanged(level, isCharging);
        }

        // Picks one page event by level: 20 and above gives batterystatus, 10 to 19 gives
        // batterylow, 0 to 9 gives batterycritical. For example, level 15 fails the first test and
        // passes the second, so batterylow. A negative level leaves event null and the page is not
        // told, though dispatchers already were.
        if (20 <= level) {
            event = "batterystatus";
        } else if (10 <= level) {
            event = "batterylow";
        } else if (0 <= level) {
            event = "batterycritical";
        }

        if (event != null) {
            view.invokeJsWithArgs(null, "nativeFireBatteryEvent", event, level, isCharging);
        }
    }

    final void onConfigurationChanged(final AppWebView view, Configuration newConfig) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onConfigurationChanged(newConfig);
        }

        final String event;
        // Only portrait and landscape reach the page; undefined or any other orientation value
        // fires nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                event = "PORTRAIT";
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                event = "LANDSCAPE";
                break;

            case Configuration.ORIENTATION_UNDEFINED:
            default:
                event = null;
                break;
        }

        if (event != null) {
            view.fireHtmlEvent(event);
        }
    }

    final void onKeyEvent(AppWebView view, KeyEvent event) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onKeyEvent(event);
        }

        // Dispatchers receive every key event, but the page gets an event only for ACTION_DOWN of
        // back, menu, search, volume up or volume down; key-up events and other keys fire nothing.
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        String type = null;
        if(action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                type = "backbutton";
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                type = "menubutton";
            } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                type = "searchbutton";
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                type = "volumeupbutton";
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                type = "volumedownbutton";
        }

        if (type != null) {
            view.fireHtmlEvent(type);
        }
    }

    final void onPushTokenReceived(AppWebView view, String token) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onPushTokenReceived(token);
        }
        view.invokeJsWithArgs(null, "nativeFirePushTokenReceivedEvent", token);
    }

    final void onNetworkChanged(AppWebView view, boolean connected) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onNetworkChanged(connected);
        }

        // connected true fires "online", false fires "offline".
        view.invokeJsWithArgs(null, "nativeFireHTMLEvent", (connected ? "online" : "offline"));
    }

    final boolean handleIntent(Intent intent) {
        boolean result = false;
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            // The non-short-circuit |= hands the intent to every dispatcher even after one has
            // returned true; the result is true if any one handled it.
            result |= dispatcher.handleIntent(intent);
        }
        return result;
    }

    /**
     * Chooses the dispatcher for a request and returns true only if one exists and its dispatch
     * accepts the URI.
     */
    final boolean dispatchApiRequest(AppWebView view, Uri uri) {
        ApiDispatcher dispatcher = null;
        String sessionId = UrlUtility.getQueryParameter(uri, "session_id");
        if (sessionId != null) {
            dispatcher = (ApiDispatcher)dispatchers.get(sessionId) ;
            // A request with an unknown session_id gets a new dispatcher only when the URI is
            // fenmero-api with path /init. The new dispatcher is not put in the map here; that
            // happens in onApiInitCompleted.
            if (dispatcher == null && "fenmero-api".equals(uri.getScheme()) && "/init".equals(uri.getPath())) {
                dispatcher = new ApiDispatcher(view.getContext(), view);
                dispatcherRef = new WeakReference(dispatcher);
            }
        }

        {
            // Requests without session_id fall back to the last init-created dispatcher, if it is
            // still reachable. A request whose session_id is unknown and is not an init skips this
            // fallback and returns false.
            if (dispatcher == null && sessionId == null) {
                if (dispatcherRef != null) {
                    dispatcher = (ApiDispatcher) dispatcherRef.get();
                }
            }

            return (dispatcher != null && dispatcher.dispatch(uri, this, this));
        }
    }

    final void onStart() {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onStart();
        }
    }

    final void onForeground(AppWebView view) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onForeground();
        }
        view.fireHtmlEvent("foreground");
    }

    final void onKeyboardToggled(AppWebView view, boolean shown) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onKeyboardToggled(shown);
        }
        // shown true calls nativeFireKeyboardShownEvent, false calls
        // nativeFireKeyboardHiddenEvent.
        view.invokeJs(null, shown ? "nativeFireKeyboardShownEvent" : "nativeFireKeyboardHiddenEvent");
    }

    final void onStop() {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onStop();
        }
    }

    final void onViewReady(final AppWebView view) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onViewReady(view);
        }
    }

    final void detachView(final AppWebView view) {
        // Keys are collected first and removed after the walk, because removing through the map
        // while its entry iterator is running would break the iteration.
        List list = new ArrayList();
        Iterator it = dispatchers.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String) entry.getKey();
            ApiDispatcher dispatcher =  (ApiDispatcher) entry.getValue();
            // Matches by reference: only dispatchers bound to this exact view instance are
            // released and later removed.
            if (view == dispatcher.getWebView()) {
                dispatcher.release();
                list.add(key);
            }
        }

        Iterator keyItr = list.iterator();
        while (keyItr.hasNext()) {
            String key = (String) keyItr.next();
            dispatchers.remove(key);
        }
        list.clear();
    }

    final void onPause(AppWebView view) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onPause();
        }
        view.fireHtmlEvent("pause");
    }

    final void onResume(AppWebView view) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onResume();
        }
        view.fireHtmlEvent("resume");
    }

    final void onAppear(AppWebView view) {
        Collection<ApiDispatcher> values = dispatchers.values();
        for (ApiDispatcher dispatcher:values) {
            dispatcher.onAppear();
        }
        view.invokeJsWithArgs(null, "nativeFireHTMLEvent", "appear");
    }
}
