/*
 * Bridges the script-side "show" and "hide" calls to SplashScreenActivity by sending it intents
 * whose action selects the operation. Each handler starts the activity and resolves the
 * transaction as soon as startActivity returns, so the transaction settles before the activity has
 * handled the intent.
 */
package com.fenmero.app.api.splashscreen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.ui.activities.SplashScreenActivity;

import org.json.JSONObject;

public class SplashScreen extends ApiBase {
    public SplashScreen(Context context) {
        super(context);
        registerMethod("show", (requestId, argsObj) -> showSplashScreen(requestId, argsObj));
        registerMethod("hide", (requestId, argsObj) -> hideSplashScreen(requestId, argsObj));
    }

    private boolean hideSplashScreen(String requestId, JSONObject argsObj) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setAction(SplashScreenActivity.INTENT_ACTION_HIDE);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        resolveTransaction(requestId);
        return true;
    }

    private boolean showSplashScreen(String requestId, JSONObject argsObj) {
        String portrait = argsObj.optString("portrait");
        String landscape = argsObj.optString("landscape");
        // Timeout falls back to -1 when the key is absent or not numeric, and it is passed through
        // unchanged for SplashScreenActivity to interpret.
        long timeout = argsObj.optLong("timeout", -1);

        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setAction(SplashScreenActivity.INTENT_ACTION_SHOW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SplashScreenActivity.INTENT_LONG_EXTRA_TIMEOUT, timeout);

        getWebContents();

        // Each orientation's image is attached only when getContentUri yields a non-null Uri, so
        // an omitted orientation leaves its extra unset.
        Uri portraitUri = getContentUri(portrait);
        if (portraitUri != null)
            intent.putExtra(SplashScreenActivity.INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI, portraitUri);

        Uri landscapeUri = getContentUri(landscape);
        if (landscapeUri != null)
            intent.putExtra(SplashScreenActivity.INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI, landscapeUri);

        context.startActivity(intent);
        resolveTransaction(requestId);
        return true;
    }
}
