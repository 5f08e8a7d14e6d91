/*
 * Exposes a single "getCurrentConnectionType" call through ApiBase and answers each request with
 * the current connection type from the NetworkConnectivityManager singleton, as one of the strings
 * "CELL", "WIFI", "NONE" or "UNKNOWN".
 */
package com.fenmero.app.api.connection;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.network.NetworkConnectivityManager;

import org.json.JSONObject;

/**
 *
 * Connection API root object
 *
 */

public class Connection extends ApiBase{
    public Connection(Context context)
    {
        super(context);
        registerMethod("getCurrentConnectionType", (transactionId, data) ->
                queryConnectionType(transactionId, data)
        );
    }


    /**
     * Gets current connection type.
     */
    private boolean queryConnectionType(String transactionId, JSONObject data)
    {
        // "UNKNOWN" is kept whenever the manager reports a type other than CELL, WIFI or NONE.
        String result = "UNKNOWN";
        switch(NetworkConnectivityManager.getInstance().getConnectionType())
        {
            case CELL:
                result = "CELL";
                break;
            case WIFI:
                result = "WIFI";
                break;
            case NONE:
                result = "NONE";
                break;
        }
        // The transaction is resolved synchronously before returning, and the handler returns true
        // for every connection type.
        resolveTransactionWithResult(transactionId, result);
        return true;
    }
}
