/*
 * Backs a console API that registers a "show" call, which opens the log screen, and five level
 * calls that log the caller's arguments. Each level call flattens the request's JSON "args" array
 * into newline-separated text with formatArgs. It then stores the text in the shared
 * ConsoleLogManager under this object's contents key and echoes it to Android logcat. The
 * application label, read once in the constructor, serves as the log tag. Every handler resolves
 * its transaction with no result and returns true.
 */
package com.fenmero.app.api.console;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.fenmero.app.api.core.ApiBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Console API root object
 *
 */

public class Console extends ApiBase {

    /**
     * Tag for every stored and printed entry; it stays empty when the package label cannot be
     * looked up.
     */
    private final String appName;

    /**
     * Each element is tried in turn as boolean, whole-number long, double, array, object and
     * string, and the first conversion that does not throw wins. For example, args [true, 3, 2.5,
     * "x"] become "true\n3\n2.5\nx".
     */
    private static String formatArgs(JSONObject data)
    {
        // With no data, or no "args" array, the message is the empty string rather than null.
        if(data == null)
        {
            return "";
        }

        final JSONArray jsonArgs = data.optJSONArray("args");
        if(jsonArgs == null)
        {
            return "";
        }

        final ArrayList<String> argList = new ArrayList<>();
        for (int i = 0 ;i < jsonArgs.length(); ++i)
        {
            try
            {
                final boolean booleanArg = jsonArgs.getBoolean(i);
                argList.add(String.valueOf(booleanArg));
                continue;
            }
            catch (JSONException e){}

            try
            {
                final long longArg = jsonArgs.getLong(i);
                // getLong truncates, so the long is kept only if it equals the double value. For
                // 2.5, getLong gives 2, which is not equal to 2.5, so the element falls through to
                // the double branch and prints "2.5". For 3, the values match and it prints "3"
                // rather than "3.0".
                if (longArg == jsonArgs.getDouble(i)) {
                    argList.add(String.valueOf(longArg));
                    continue;
                }
            }
            catch (JSONException e){}

            try
            {
                final double doubleArg = jsonArgs.getDouble(i);
                argList.add(String.valueOf(doubleArg));
                continue;
            }
            catch (JSONException e){}

            try
            {
                final JSONArray arrayArg = jsonArgs.getJSONArray(i);
                argList.add(arrayArg.toString());
                continue;
            }
            catch (JSONException e){}

            try
            {
                final JSONObject objectArg = jsonArgs.getJSONObject(i);
                argList.add(objectArg.toString());
                continue;
            }
            catch (JSONException e){}

            // An element for which every conversion throws is left out of the message, not
            // replaced by a placeholder.
            try
            {
                argList.add(jsonArgs.getString(i));
                continue;
            }
            catch (JSONException e){}
        }
        // Elements are joined with a newline, so a single log entry can span several lines.
        return TextUtils.join("\n", argList.toArray());
    }

    public Console(Context context)
    {
        super(context);
        registerMethod("show", (transactionId, args) ->
                showConsole(transactionId, args)
        );

        registerMethod("verbose", (transactionId, args) ->
                logVerbose(transactionId, args)
        );

        registerMethod("debug", (transactionId, args) ->
                logDebug(transactionId, args)
        );

        registerMethod("info", (transactionId, args) ->
                logInfo(transactionId, args)
        );

        registerMethod("warn",  (transactionId, args) ->
                logWarn(transactionId, args)
        );

        registerMethod("error", (transactionId, args) ->
                logError(transactionId, args)
        );

        // On NameNotFoundException the empty label from the line below is kept and construction
        // still succeeds.
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        String appName = "";
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
            appName = (String) packageManager.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException e) {
        }
        this.appName = appName;
    }

    private boolean showConsole(String transactionId, JSONObject data){
        // The contents key travels as an intent extra, so the opened screen lists only the entries
        // stored under this object's key. The transaction resolves as soon as the activity is
        // started.
        final Intent intent = new Intent(context, ConsoleLogActivity.class);
        intent.setAction(ConsoleLogActivity.ACTION_SHOW_CONSOLE);
        intent.putExtra(ConsoleLogActivity.INTENT_STRING_EXTRA_KEY_CONTENTS_ID, getContentsKey());
        context.startActivity(intent);
        resolveTransaction(transactionId);
        return true;
    }

    private boolean logVerbose(String transactionId, JSONObject data){
        // addLog returns null only when the contents key is null; in that case nothing is printed,
        // but the transaction still resolves.
        ConsoleLogManager.LogData logData = ConsoleLogManager.InstanceHolder.instance.addLog(getContentsKey(), ConsoleLogManager.LogLevel.VERBOSE, appName, formatArgs(data));

        if (logData != null) {
            logData.print();
        }

        resolveTransaction(transactionId);

        return true;
    }

    /**
     * Same flow as logVerbose; only the level differs, and the level picks the logcat priority
     * used by print.
     */
    private boolean logDebug(String transactionId, JSONObject data){
        ConsoleLogManager.LogData logData = ConsoleLogManager.InstanceHolder.instance.addLog(getContentsKey(), ConsoleLogManager.LogLevel.DEBUG, appName, formatArgs(data));
        if (logData != null) {
            logData.print();
        }

        resolveTransaction(transactionId);

        return true;
    }

    private boolean logInfo(String transactionId, JSONObject data){
        ConsoleLogManager.LogData logData = ConsoleLogManager.InstanceHolder.instance.addLog(getContentsKey(), ConsoleLogManager.LogLevel.INFO, appName, formatArgs(data));
        if (logData != null) {
            logData.print();
        }

        resolveTransaction(transactionId);

        return true;
    }

    private boolean logWarn(String transactionId, JSONObject data){
        ConsoleLogManager.LogData logData = ConsoleLogManager.InstanceHolder.instance.addLog(getContentsKey(), ConsoleLogManager.LogLevel.WARNING, appName, formatArgs(data));
        if (logData != null) {
            logData.print();
        }

        resolveTransaction(transactionId);

        return true;
    }

    private boolean logError(String transactionId, JSONObject data){
        ConsoleLogManager.LogData logData = ConsoleLogManager.InstanceHolder.instance.addLog(getContentsKey(), ConsoleLogManager.LogLevel.ERROR, appName, formatArgs(data));
        if (logData != null) {
            logData.print();
        }

        resolveTransaction(transactionId);

        return true;
    }

}
