/*
 * Routes page requests whose URI scheme is fenmero-api. An "/init" path records the session id and
 * tells the page the native side is ready. Any other path pulls queued commands from the page one
 * at a time through the nativeFetchApi script call. Each command runs on an API object that is
 * looked up or created per class name and instance id, after the Android permissions that object
 * declares for the method are checked. Missing permissions are requested from the hosting
 * activity, and the command runs or is rejected when the answer arrives. The map of API objects is
 * shared by dispatch and the lifecycle forwarders, which each iterate over a copy of it.
 */
package com.fenmero.app.api.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.views.AppWebView;
import com.fenmero.app.utilities.UrlUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Dispatches the JavaScript API requests of one session ({@code fenmero-api://} URLs) to the API instances.
 */
public final class ApiDispatcher {

    /**
     * Called on each "/init" request, before nativeReady is sent to the page, with the session id
     * taken from the query.
     */
    public interface ApiInitCompletedCallback {
        void onApiInitCompleted(ApiDispatcher dispatcher, String sessionId);
    }

    /**
     * Called when the fetch loop ends: after a command that reports no remaining APIs, or when the
     * fetched value could not be parsed into a command.
     */
    public interface ApiEnqueueCompletedCallback {
        void onApiEnqueueCompleted(ApiDispatcher dispatcher, String sessionId);
    }

    private static final String SCHEME = "fenmero-api";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    private final Context context;
    private final AppWebView webView;
    /**
     * Keys have the form "className/instanceId". The synchronized wrapper makes single get and put
     * calls atomic, but iteration must hold the map's lock, which getInstances does.
     */
    private final Map<String, ApiBase> instances = Collections.synchronizedMap(new HashMap<>());
    /**
     * Replaced by every "/init". Instances created before a later init keep a connector built with
     * the older session id.
     */
    private String sessionId;
    // BaseAppActivity holds the permission callback weakly.
    private BaseAppActivity.RequestPermissionsResultCallback permissionCallback;

    public ApiDispatcher(Context context, AppWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public AppWebView getWebView() {
        return webView;
    }

    /**
     * Handles a fenmero-api request: "/init" starts the session, any other path makes the page's queued APIs run.
     *
     * @return true if the uri was a fenmero-api request.
     */
    public boolean dispatch(Uri uri, ApiInitCompletedCallback initCallback, ApiEnqueueCompletedCallback enqueueCallback) {
        // Returns false for other schemes so the caller can handle the URI itself.
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        if ("/init".equals(uri.getPath())) {
            sessionId = UrlUtility.getQueryParameter(uri, "session_id");
            initCallback.onApiInitCompleted(this, sessionId);
            // The page receives {"sessionId": ...} only after initCallback has returned.
            webView.invokeJsWithArgs(null, "nativeReady", sessionArgs());
        } else {
            fetchCommand(enqueueCallback);
        }
        return true;
    }

    private Map<String, Object> sessionArgs() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("sessionId", sessionId);
        return map;
    }

    private void fetchCommand(ApiEnqueueCompletedCallback callback) {
        // The script result arrives asynchronously. Each fetch handles one command, and the next
        // fetch is started from inside this callback, so commands run in the order the page hands
        // them out.
        webView.invokeJsWithArgs(value -> onCommandFetched((String) value, callback), "nativeFetchApi", sessionArgs());
    }

    private void onCommandFetched(String value, ApiEnqueueCompletedCallback callback) {
        // The raw script result is a JSON value; nextValue unquotes it before ApiCommand.parse
        // sees it, and a parse failure leaves command null.
        ApiCommand command = null;
        try {
            // the script result is JSON: the command string is quoted in it
            command = ApiCommand.parse(String.valueOf(new JSONTokener(value).nextValue()));
        } catch (JSONException e) {
        }
        // A null command ends the loop and reports completion, just as the last command would.
        if (command != null) {
            execute(command);
            // For example, remainApis of 2 triggers another fetch. The loop does not wait for a
            // permission request that execute may have started.
            if (command.remainApis > 0) {
                fetchCommand(callback);
                return;
            }
        }
        callback.onApiEnqueueCompleted(this, sessionId);
    }

    private void execute(ApiCommand command) {
        ApiBase instance = getInstance(command.className, command.instanceId);
        if (instance == null) {
            // No instance exists to hold a connector, so a fresh one built from the current
            // session rejects the transaction with a null result.
            new ApiConnector(webView, sessionId, command.instanceId).rejectTransaction(command.transactionId, null);
            return;
        }

        List<String> missing = new ArrayList<>();
        // A null array means the method needs no permissions.
        String[] permissions = instance.getMethodPermissions(command.methodName);
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            instance.dispatchMethod(command.transactionId, command.methodName, command.args);
            return;
        }

        // The lambda ignores the activity and the requested list and decides only from the grant
        // results.
        BaseAppActivity.RequestPermissionsResultCallback callback = (activity, requested, grants) -> onPermissionsResult(instance, command, grants);
        // The command is rejected at once when the context is not a BaseAppActivity or when the
        // activity refuses to start the request.
        if (!(context instanceof BaseAppActivity)
                || !((BaseAppActivity) context).requestAppPermissions(missing.toArray(new String[0]), callback)) {
            instance.rejectTransactionWithResult(command.transactionId, PERMISSION_DENIED);
            return;
        }
        // This strong reference keeps the lambda reachable until the result arrives. A newer
        // request replaces it, so only the latest pending callback is held here.
        permissionCallback = callback;
    }

    private void onPermissionsResult(ApiBase instance, ApiCommand command, int[] grants) {
        // An empty grants array counts as denied; otherwise every entry must be granted.
        boolean granted = grants.length > 0;
        for (int grant : grants) {
            granted &= grant == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            instance.dispatchMethod(command.transactionId, command.methodName, command.args);
        } else {
            instance.rejectTransactionWithResult(command.transactionId, PERMISSION_DENIED);
        }
    }

    /**
     * Get the instance of an API class for a JavaScript instance, creating it on first use.
     *
     * @return API instance, or null when the class is unknown.
     */
    private ApiBase getInstance(String className, String instanceId) {
        // For example, "Camera/3". The same instance id under two classes gives two separate
        // objects.
        String key = className + "/" + instanceId;
        ApiBase instance = instances.get(key);
        if (instance == null) {
            ApiClassInfo classInfo = (ApiClassInfo) ApiClass.classInfos.get(className);
            if (classInfo == null) {
                return null;
            }
            try {
                // Each API class needs a public constructor that takes a Context. Any reflection
                // failure is treated like an unknown class.
                instance = (ApiBase) classInfo.clazz.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                return null;
            }
            // The id and connector are set before the object enters the map, so the lifecycle
            // forwarders only ever see configured instances.
            instance.setInstanceId(instanceId);
            instance.setConnector(new ApiConnector(webView, sessionId, instanceId));
            instances.put(key, instance);
        }
        return instance;
    }

    private List<ApiBase> getInstances() {
        // The copy is made under the map's lock, so the callbacks below run without holding it.
        synchronized (instances) {
            return new ArrayList<>(instances.values());
        }
    }

    /**
     * Stops and destroys all API instances.
     */
    public void release() {
        // Each instance is paused, stopped and destroyed in that order, and then the map is
        // emptied, so a later command creates fresh instances.
        for (ApiBase instance : getInstances()) {
            instance.onPause();
            instance.onStop();
            instance.onDestroy();
        }
        instances.clear();
    }

    public void onStart() {
        for (ApiBase instance : getInstances()) {
            instance.onStart();
        }
    }

    public void onResume() {
        for (ApiBase instance : getInstances()) {
            instance.onResume();
        }
    }

    public void onPause() {
        for (ApiBase instance : getInstances()) {
            instance.onPause();
        }
    }

    public void onStop() {
        for (ApiBase instance : getInstances()) {
            instance.onStop();
        }
    }

    public void onDestroy() {
        for (ApiBase instance : getInstances()) {
            instance.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ApiBase instance : getInstances()) {
            instance.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean handleIntent(Intent intent) {
        boolean result = false;
        for (ApiBase instance : getInstances()) {
            // The non-short-circuit |= offers the intent to every instance; the result is true if
            // any of them handled it.
            result |= instance.handleNewIntent(intent);
        }
        return result;
    }

    public void onBackground() {
        for (ApiBase instance : getInstances()) {
            instance.onBackground();
        }
    }

    public void onForeground() {
        for (ApiBase instance : getInstances()) {
            instance.onForeground();
        }
    }

    /**
     * newConfig is not passed on; instances only learn that the configuration changed.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        for (ApiBase instance : getInstances()) {
            instance.onConfigChanged();
        }
    }

    public void onViewReady(AppWebView view) {
        for (ApiBase instance : getInstances()) {
            instance.onWebViewAttached(view);
        }
    }

    public void onAppear() {
        for (ApiBase instance : getInstances()) {
            instance.onVisibilityChanged(true);
        }
    }

    // ApiBase has no hook for the events below. (key events reach the APIs through the
    // ApiBase.INTENT_ACTION_KEY_EVENT broadcast that BaseAppActivity sends.)

    public void onSaveState(Bundle outState) {
    }

    public void onBatteryChanged(int level, boolean isCharging) {
    }

    public void onKeyEvent(KeyEvent event) {
    }

    public void onPushTokenReceived(String token) {
    }

    public void onNetworkChanged(boolean connected) {
    }

    public void onKeyboardToggled(boolean shown) {
    }
}
