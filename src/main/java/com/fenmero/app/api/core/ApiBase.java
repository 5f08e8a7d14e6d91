package com.fenmero.app.api.core;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.ui.views.AppWebView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for native APIs called from JavaScript. Subclasses register handlers by method name and
 * answer through transaction ids. Every reply to the page goes through the connector, so all
 * replies are dropped until setConnector has run.
 */
public class ApiBase {
    public final Context context;

    /**
     * Synchronized so that a single put or get is atomic; iterating over the map would still need
     * the map's own lock.
     */
    private final Map methodInfos = Collections.synchronizedMap(new HashMap());
    private final BroadcastReceiver keyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the key event action carrying an ApiKeyEvent is forwarded; any other broadcast
            // reaching this receiver is ignored.
            if (INTENT_ACTION_KEY_EVENT.equals(intent.getAction())) {
                Parcelable parcelable = intent.getParcelableExtra(INTENT_PARCELABLE_KEY_EVENT);
                if (parcelable instanceof ApiKeyEvent) {
                    ApiKeyEvent event = (ApiKeyEvent) parcelable;
                    ApiBase.this.onKeyEvent(event.getKeyEvent());
                }
            }
        }
    };

    private ApiConnector connector;

    private String instanceId;

    /**
     * Key event intent action string constant. (read-only)
     */
    public static final String INTENT_ACTION_KEY_EVENT = ApiBase.class.getName() + ".ACTION_KEY_EVENT";
    /**
     * Extra key name of Intent with key event. (read-only)
     */
    public static final String INTENT_PARCELABLE_KEY_EVENT = "KEY_EVENT";

    protected ApiBase(Context c) {
        this.context = c;
    }

    /**
     * WebView loaded contents.
     */
    protected void onLoad() {
    }

    /**
     * WebView unloaded contents.
     */
    protected void onUnload() {
    }

    /**
     * WebView attached.
     *
     * @param webView AppWebView object which was attach.
     */
    protected void onWebViewAttached(AppWebView webView) {
    }

    protected void onStart() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onDestroy() {
    }

    /**
     * Invoke when Window focus was changed.
     *
     * @param hasFocus if the window has focus.
     */
    protected void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * check permission result of permissions request.
     *
     * @param requestCode     request code.
     * @param permissionGrant if true, all specified permission are granted; otherwise, at least one specified permission has not been granted.
     */
    protected void onPermissionResult(int requestCode, boolean permissionGrant) {
    }

    /**
     * receive activity result of when system activity.
     *
     * @param requestCode requestCode
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onRestoreState(Bundle bundle) {
    }

    /**
     * Invoke when Url changed.
     *
     * @param url changed url.
     */
    protected void onUrlChanged(String url) {
    }

    protected void onBackground() {
    }

    protected void onForeground() {
    }

    protected void onConfigChanged() {
    }

    /**
     * Invoke when window visibility changed.
     *
     * @param visible if the window is visible.
     */
    protected void onVisibilityChanged(boolean visible) {
    }

    /**
     * Invoke when key event dispatched.
     *
     * @param event key event.
     */
    protected void onKeyEvent(KeyEvent event) {
    }

    /**
     * Invoke when new Intent received.
     *
     * @param intent intent received.
     * @return true if intent was handled.
     */
    protected boolean handleNewIntent(Intent intent) {
        return false;
    }

    /**
     * Set from within the core package. fireEventWithCallback sends nothing until both a connector
     * and an instance id are present.
     */
    final void setConnector(ApiConnector connector) {
        this.connector = connector;
    }

    final void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Get current contents key.
     *
     * @return Contents key.
     */
    protected String getContentsKey() {
        WebContents contents = getWebContents();
        return (contents == null ? null : contents.getId());
    }

    /**
     * Get storage directory for current contents.
     *
     * @return Application storage directory.
     */
    protected File getStorageDirectory() {
        // Returns null when no contents are loaded, since the directory is keyed by the contents
        // id.
        String contentsKey = getContentsKey();
        return contentsKey == null ? null : ContentsManager.getInstance().getExtractedDir(context, contentsKey);
    }

    /**
     * Get contents configuration.
     *
     * @return Contents configuration.
     */
    protected ContentsConfig getConfig() {
        WebContents contents = getWebContents();
        return contents == null ? null : contents.getConfig();
    }

    /**
     * Dispatches a JavaScript method call to its registered handler; rejects when it is not handled.
     */
    final void dispatchMethod(String transactionId, String methodName, Object methodArgs) {
        // Lookup is by exact name; an unregistered name falls through to a rejection.
        ApiMethodInfo methodInfo = (ApiMethodInfo) methodInfos.get(methodName);
        boolean handled = false;
        if (methodInfo != null) {
            // A JSON object only reaches the object handler and a JSON array only the array
            // handler, with no fallback between them.
            if (methodArgs instanceof JSONObject) {
                handled = methodInfo.objectArgsMethod != null && methodInfo.objectArgsMethod.invoke(transactionId, (JSONObject) methodArgs);
            } else if (methodArgs instanceof JSONArray) {
                handled = methodInfo.arrayArgsMethod != null && methodInfo.arrayArgsMethod.invoke(transactionId, (JSONArray) methodArgs);
            } else if (methodInfo.noArgMethod != null) {
                handled = methodInfo.noArgMethod.invoke(transactionId);
            } else if (methodInfo.objectArgsMethod != null) {
                handled = methodInfo.objectArgsMethod.invoke(transactionId, null);
            } else if (methodInfo.arrayArgsMethod != null) {
                handled = methodInfo.arrayArgsMethod.invoke(transactionId, null);
            }
        }
        // A missing handler, a handler of the wrong shape, or a handler returning false each
        // reject the transaction with a null error.
        if (!handled) {
            rejectTransactionWithResult(transactionId, null);
        }
    }

    /**
     * Get instance id.
     *
     * @return instance id.
     */
    protected String getInstanceId() {
        return instanceId;
    }

    /**
     * Fires an event.
     *
     * @param eventType Event type name string.
     * @param args      event json.
     */
    public void fireEventWithData(String eventType, Object args) {
        fireEventWithCallback(eventType, args, null);
    }

    /**
     * Fires an event and passes the returned value to the callback.
     *
     * @param eventType Event type name string.
     * @param args      event json.
     * @param callback  received value.
     */
    protected void fireEventWithCallback(String eventType, Object args, ValueCallback callback) {
        if (connector != null && instanceId != null) {
            connector.sendCallback(instanceId, eventType, args, callback);
        }
    }

    /**
     * Fires an event.
     *
     * @param eventType Event type name string.
     */
    public void fireEvent(String eventType) {
        fireEventWithData(eventType, null);
    }

    /**
     * Resolve a transaction with a result.
     *
     * @param transactionId transaction id
     * @param result        result object
     */
    public void resolveTransactionWithResult(String transactionId, Object result) {
        // Without a connector the transaction is left unanswered.
        if (connector == null) {
            return;
        }
        connector.resolveTransaction(transactionId, result);
    }

    /**
     * Resolve a transaction.
     *
     * @param transactionId transaction id
     */
    public void resolveTransaction(String transactionId) {
        if (connector == null) {
            return;
        }
        connector.resolveTransaction(transactionId, null);
    }

    /**
     * Reject a transaction.
     *
     * @param tranId transaction id
     */
    public void rejectTransaction(String tranId) {
        if (connector == null) {
            return;
        }
        connector.rejectTransaction(tranId, null);
    }

    /**
     * Reject a transaction with a error.
     *
     * @param tranId transaction id
     * @param error  error object
     */
    public void rejectTransactionWithResult(String tranId, Object error) {
        if (connector == null) {
            return;
        }
        connector.rejectTransaction(tranId, error);
    }

    /**
     * Register JavaScript method into the native class.
     *
     * @param methodName Method name string.
     * @param method     FenmeroApi instance class.
     */
    protected void registerMethod(String methodName, ApiBase.FenmeroApiObjectArgsMethod method) {
        registerMethodWithPermissions(methodName, method, null);
    }

    /**
     * Register JavaScript method into the native class.
     *
     * @param methodName Method name string.
     * @param method     FenmeroApi instance class.
     * @param permissions Permissions the method needs.
     */
    protected void registerMethodWithPermissions(String methodName, ApiBase.FenmeroApiObjectArgsMethod method, String[] permissions) {
        // Registering the same name again replaces the earlier handler and its permissions.
        methodInfos.put(methodName, new ApiMethodInfo(method, permissions));
    }

    /**
     * Get the permissions a method needs
     *
     * @param methodName Method name string.
     * @return Permissions.
     */
    public String[] getMethodPermissions(String methodName) {
        String[] permissions;
        if (methodName != null) {
            ApiMethodInfo methodInfo = (ApiMethodInfo) methodInfos.get(methodName);
            // A method registered without permissions, or a null or unknown name, falls back to
            // getDefaultPermissions, which returns null unless overridden.
            if (methodInfo != null && (permissions = methodInfo.permissions) != null) {
                return permissions;
            }
        }
        return getDefaultPermissions();
    }

    /**
     * Get the permissions of methods registered without any
     *
     * @return Permissions.
     */
    protected String[] getDefaultPermissions() {
        return null;
    }

    /**
     * Get Uri for URL.
     *
     * @param url URL string.
     * @return Uri instance.
     */
    protected Uri getContentUri(String url) {
        WebContents webContents = getWebContents();
        if (webContents != null) {
            return webContents.resolveUri(context, getWebView(), url);
        }
        return null;
    }

    /**
     * Start other system activity.
     *
     * @param intent Intent instance.
     */
    protected void startActivity(Intent intent) {
        // With a non-Activity context the intent is dropped without notice, so onActivityResult is
        // not called for it.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            a.startActivity(intent);
        }
    }

    /**
     * Start other system activity for result.
     *
     * @param intent      Intent instance.
     * @param requestCode request code for onActivityResult.
     */
    protected void startActivityForResult(Intent intent, int requestCode) {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            a.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Register key event receiver.
     */
    protected void registerKeyEventReceiver() {
        // Pair each call with unregisterKeyEventReceiver; the same receiver instance is used every
        // time.
        LocalBroadcastManager.getInstance(context).registerReceiver(keyEventReceiver, new IntentFilter(INTENT_ACTION_KEY_EVENT));
    }

    /**
     * Unregister key event receiver.
     */
    protected void unregisterKeyEventReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(keyEventReceiver);
    }

    /**
     * Invoke callback to JavaScript.
     *
     * @param callbackName JavaScript callback name.
     * @param args         callback arguments.
     */
    protected void invokeCallback(String callbackName, Object args) {
        if (connector == null) {
            return;
        }
        // Targets the instance id held by the connector, not the one set through setInstanceId;
        // nothing is sent if the connector has none.
        connector.sendInstanceCallback(callbackName, args);
    }

    /**
     * Check if the api is permittted.
     *
     * @param api    api name.
     * @param method instance method name.
     */
    protected boolean isPermitted(String api, String method) {
        Whitelist whitelist = getWhitelist();
        // With no whitelist, including when no contents are loaded, every api and method is
        // allowed.
        return whitelist == null || whitelist.isAllowed(api, method);
    }

    /**
     * Check if the api and its arguments are permitted
     *
     * @param api    api name.
     * @param method instance method name.
     * @param args   api arguments.
     */
    protected boolean isPermittedWithArgs(String api, String method, String args) {
        Whitelist whitelist = getWhitelist();
        return whitelist == null || whitelist.isAllowedForApi(api, method, args);
    }

    /**
     * Get whitelist for api.
     *
     * @return Contents Whitelist.
     */
    protected Whitelist getWhitelist() {
        WebContents contents = getWebContents();
        return (contents == null ? null : contents.getWhitelist());
    }

    /**
     * Get AppWebView instance.
     *
     * @return AppWebView instance.
     */
    protected AppWebView getWebView() {
        return (connector == null ? null : connector.getWebView());
    }

    /**
     * Get WebContents instance.
     *
     * @return WebContents instance.
     */
    protected WebContents getWebContents() {
        AppWebView webView = getWebView();
        return (webView == null ? null : webView.getWebContents());
    }

    /**
     * Interface of JavaScript method without arguments.
     */
    @FunctionalInterface
    public interface FenmeroApiNoArgMethod {
        boolean invoke(String transactionId);
    }

    /**
     * Interface of JavaScript method with JSON object arguments.
     */
    @FunctionalInterface
    public interface FenmeroApiObjectArgsMethod {
        boolean invoke(String transactionId, JSONObject args);
    }

    /**
     * Interface of JavaScript method with JSON array arguments.
     */
    @FunctionalInterface
    public interface FenmeroApiArrayArgsMethod {
        boolean invoke(String transactionId, JSONArray args);
    }

    /**
     * Method information
     */
    static class ApiMethodInfo {
        final FenmeroApiNoArgMethod noArgMethod;
        final FenmeroApiObjectArgsMethod objectArgsMethod;
        final FenmeroApiArrayArgsMethod arrayArgsMethod;
        final String[] permissions;

        /**
         * Sets only the object handler. noArgMethod and arrayArgsMethod stay null for every entry
         * built here, so dispatchMethod rejects array arguments for these entries.
         */
        ApiMethodInfo(FenmeroApiObjectArgsMethod method, String[] permissions) {
            this.noArgMethod = null;
            this.objectArgsMethod = method;
            this.arrayArgsMethod = null;
            this.permissions = permissions;
        }
    }
}
