/*
 * Exposes device features as named handlers. The constructor registers each one through the
 * inherited registerMethod, and every handler takes a transaction id and a JSON options object and
 * ends by resolving or rejecting that id. The handlers read the configuration and display metrics,
 * a stored push token and the system brightness setting, or change the keep-screen-on flag and
 * brightness of the current window. Handlers that touch the window or display cast the context to
 * Activity, so they only succeed when the object was built with an Activity; otherwise the cast
 * throws and the catch rejects with code 0.
 */
package com.fenmero.app.api.device;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * デバイスに関するAPIを提供
 * </p>
 * <p>
 * Android用追加情報
 * </p>
 * <p>
 * light・・・未実装
 * </p>
 * <p>
 * getAdvertisingId・・・未実装
 * </p>
 * <p>
 * getDisplayInfoで取得できるwidthとheightは解像度の数値であり、scaleは文字の拡大表示設定の値です。
 * </p>
 */
public class Device extends ApiBase {

    public Device(Context context) {
        super(context);
        // From API 33 on, getPushToken is registered with the POST_NOTIFICATIONS runtime
        // permission attached, since that permission only exists from that level; older levels
        // register the same handler with no permission list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerMethodWithPermissions("getPushToken", (String txId, JSONObject options) -> this.readPushToken(txId, options), new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            this.registerMethod("getPushToken", (String txId, JSONObject options) -> this.readPushToken(txId, options));
        }
        this.registerMethod("getDisplayInfo", (String txId, JSONObject options) -> this.readDisplayInfo(txId, options));
        this.registerMethod("light", (String txId, JSONObject options) -> this.reportLightUnsupported(txId, options));
        this.registerMethod("keepScreenOn", (String txId, JSONObject options) -> this.setKeepScreenOn(txId, options));
        this.registerMethod("getAdvertisingId", (String txId, JSONObject options) -> this.reportAdvertisingIdUnsupported(txId, options));
        this.registerMethod("getScreenBacklightLevel", (String txId, JSONObject options) -> this.readScreenBacklightLevel(txId, options));
        this.registerMethod("setScreenBacklightLevel", (String txId, JSONObject options) -> this.setScreenBacklightLevel(txId, options));
    }

    /**
     * Rejects every call with a result holding only code 1; the options are never read.
     */
    private boolean reportAdvertisingIdUnsupported(String txId, JSONObject arg) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", Integer.valueOf(1));
        rejectTransactionWithResult(txId, result);
        return true;
    }

    /**
     * Orientation comes from the resource configuration and the other values from the default
     * display's metrics. Any exception, including the Activity cast failing, rejects with code 0.
     */
    private boolean readDisplayInfo(String txId, JSONObject arg) {
        Map<String, Object> result = new HashMap<>();
        try {
            Configuration config = this.context.getResources().getConfiguration();
            // Stays empty when the configuration is neither landscape nor portrait, for example
            // when it is undefined, so callers can receive an empty orientation.
            String orientation = "";
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "LANDSCAPE";
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = "PORTRAIT";
            }
            Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
            DisplayMetrics metric = new DisplayMetrics();
            display.getMetrics(metric);
            result.put("orientation", orientation);
            result.put("width", Integer.valueOf(metric.widthPixels));
            result.put("height", Integer.valueOf(metric.heightPixels));
            // scaledDensity is density multiplied by the user's font scale, e.g. density 2.0 with
            // font scale 1.3 gives 2.6.
            result.put("scale", Float.valueOf(metric.scaledDensity));
            this.resolveTransactionWithResult(txId, result);
        } catch (Exception e) {
            result.put("code", Integer.valueOf(0));
            this.rejectTransactionWithResult(txId, result);
        }
        return true;
    }

    /**
     * Resolves with the value stored under gcm_id in the private "fenmero" preferences. When
     * nothing has been stored, pushToken is null and the call still resolves rather than
     * rejecting.
     */
    private boolean readPushToken(String txId, JSONObject arg) {
        Map<String, Object> result = new HashMap<>();
        try {
            BaseAppPreferences.getInstance();
            SharedPreferences setting = this.context.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
            result.put("pushToken", setting.getString("gcm_id", null));
            this.resolveTransactionWithResult(txId, result);
        } catch (Exception e) {
            result.put("code", 0);
            this.rejectTransactionWithResult(txId, result);
        }
        return true;
    }

    /**
     * Reads the system-wide brightness setting and resolves with it as a percentage string, not a
     * number. A missing setting throws and rejects with code 0.
     */
    private boolean readScreenBacklightLevel(String txId, JSONObject arg) {
        try {
            ContentResolver cr = this.context.getApplicationContext().getContentResolver();
            int screenValue = Settings.System.getInt(cr, "screen_brightness");
            // The setting runs from 0 to 255, and the cast truncates: 128 gives 128 / 255 * 100 =
            // 50.19, so "50"; 255 gives "100". This reads the system value, not the window
            // override set by setScreenBacklightLevel, so the two can differ.
            int screenPercent = (int) (screenValue / 255.0f * 100.0f);
            this.resolveTransactionWithResult(txId, String.valueOf(screenPercent));
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", Integer.valueOf(0));
            this.rejectTransactionWithResult(txId, result);
        }
        return true;
    }

    private boolean setKeepScreenOn(String txId, JSONObject arg) {
        // Defaults to false, so options that are null, lack "enable" or hold a non-boolean value
        // clear the flag instead of failing the call.
        boolean enable = false;
        try {
            enable = arg.getBoolean("enable");
        } catch (Exception e) {

        }
        try {
            // A non-Activity context makes this cast throw, which rejects with code 0. The flag
            // only affects this Activity's window.
            Activity act = (Activity) this.context;
            if (enable) {
                act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            this.resolveTransaction(txId);
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", 0);
            this.rejectTransactionWithResult(txId, result);
        }
        return true;
    }

    private boolean reportLightUnsupported(String txId, JSONObject arg) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", Integer.valueOf(1));
        rejectTransactionWithResult(txId, result);
        return true;
    }

    /**
     * Sets brightness for this window only, leaving the system setting unchanged. A missing or
     * non-integer level makes getInt throw, which rejects with code 0.
     */
    private boolean setScreenBacklightLevel(String txId, JSONObject arg) {
        try {
            int newVal = arg.getInt("level");
            // Out-of-range levels are clamped rather than rejected: 150 becomes 100 and -5 becomes
            // 0.
            if (newVal > 100) newVal = 100;
            if (newVal < 0) newVal = 0;
            Activity act = (Activity) this.context;
            // The float cast comes before the division so that 40 becomes 0.4 rather than integer
            // 0; the window expects a fraction from 0.0 to 1.0.
            float backLightValue = (float) newVal / 100;
            Window window = act.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = backLightValue;
            // Changing the returned attributes has no effect until they are assigned back to the
            // window.
            window.setAttributes(layoutParams);
            this.resolveTransaction(txId);
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", 0);
            this.rejectTransactionWithResult(txId, result);
        }
        return true;
    }

}
