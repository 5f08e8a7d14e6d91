/*
 * Exposes get, set, remove and clear calls on a private SharedPreferences file named
 * "SimpleStorage", registered by name in the constructor. Each handler swallows any exception,
 * always resolves its transaction and never rejects it, and returns true.
 */
package com.fenmero.app.api.simplestorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmero.app.api.core.ApiBase;

import org.json.JSONObject;

/**
 * SimpleStorage API
 */

public class SimpleStorage extends ApiBase {

    public SimpleStorage(Context context) {
        super(context);
        registerMethod("set", (transactionId,data)->setValue(transactionId,data));
        registerMethod("get", (transactionId, data)->getValue(transactionId,data));
        registerMethod("remove", (transactionId, data)->removeValue(transactionId,data));
        registerMethod("clear", (transactionId, data)->clearStorage(transactionId,data));
    }

    /**
     * Resolves with the stored string. Resolves with null when the key is not stored, the key
     * argument is absent, or reading throws.
     */
    private boolean getValue(String transactionId, JSONObject json){
        String value = null;
        try {
            String key = json.optString("key",null);
            SharedPreferences pref = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);
            value = pref.getString(key,null);
        }catch (Exception e){
            // resolve null
        }

        resolveTransactionWithResult(transactionId,value);

        return true;
    }

    private boolean setValue(String transactionId, JSONObject json){
        try {
            String key = json.optString("key",null);
            // A missing value becomes null, and putString with null acts like removing the key.
            String value = json.optString("value",null);

            SharedPreferences pref = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString(key, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the transaction resolves before the write is persisted.
            editor.apply();

        }catch (Exception e){}

        resolveTransaction(transactionId);

        return true;
    }

    private boolean removeValue(String transactionId, JSONObject json){
        try {
            String key = json.optString("key",null);
            SharedPreferences pref = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // Removing a key that is not stored is not an error; the transaction still resolves.
            editor.remove(key);
            editor.apply();

        }catch (Exception e){}

        resolveTransaction(transactionId);

        return true;

    }

    private boolean clearStorage(String transactionId, JSONObject json){
        try {
            SharedPreferences pref = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // Clears every key in this one preferences file only.
            editor.clear();
            editor.apply();
        }catch (Exception e){}

        resolveTransaction(transactionId);

        return true;
    }
}
