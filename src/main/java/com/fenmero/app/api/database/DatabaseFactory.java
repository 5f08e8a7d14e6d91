/*
 * Opens databases by name in the shared DatabaseManager, closes all of them at once, and passes
 * close notifications on to the script side. open resolves with the name it was given,
 * closeAllDatabases resolves with no data, and any failure rejects with code -1 and the exception
 * message. The constructor subscribes to DATABASE_CLOSED local broadcasts, which DatabaseManager
 * sends for each affected instance id when a database is removed or all are closed. Each broadcast
 * becomes an onDatabaseClosed event that carries that instance id.
 */
package com.fenmero.app.api.database;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

public class DatabaseFactory extends ApiBase {

    public DatabaseFactory(Context context) {
        super(context);
        registerMethod("open", (id, param) -> openDatabase(id, param));
        registerMethod("closeAllDatabases", (id, param) -> closeAllDatabases(id, param));
        IntentFilter filter = new IntentFilter();
        filter.addAction("DATABASE_CLOSED");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("instanceId", intent.getStringExtra("instanceId"));
                fireEventWithData("onDatabaseClosed", data);
            }
        };
        // Each DatabaseFactory that is constructed registers its own receiver. With two factories,
        // every close broadcast therefore fires onDatabaseClosed once from each.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private boolean closeAllDatabases(String id, JSONObject param) {
        String error;
        boolean success;
        try {
            // Closed instance ids are reported through the broadcast receiver above, not through
            // this call's result.
            DatabaseManager.InstanceHolder.instance.closeAll(context);
            success = true;
            error = "";
        } catch (Exception e) {
            error = e.getMessage();
            success = false;
        }
        if (success) {
            resolveTransaction(id);
            return true;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("code", -1);
        data.put("message", error);
        rejectTransactionWithResult(id, data);
        return true;
    }

    private boolean openDatabase(String id, JSONObject param) {
        String name = param.optString("name", null);
        String error;
        boolean success;
        try {
            // The manager reuses an existing connection for a name it already holds, so opening
            // the same name twice still resolves.
            DatabaseManager.InstanceHolder.instance.openDatabase(context, name);
            success = true;
            error = "";
        } catch (Exception e) {
            error = e.getMessage();
            success = false;
        }
        HashMap<String, Object> data = new HashMap<>();
        if (success) {
            data.put("name", name);
            resolveTransactionWithResult(id, data);
        } else {
            data.put("code", -1);
            data.put("message", error);
            rejectTransactionWithResult(id, data);
        }
        return true;
    }
}
