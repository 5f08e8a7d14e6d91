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
        registerMethod("set", (method,data)->setValue(method,data));
        registerMethod("get", (method, data)->getValue(method,data));
        registerMethod("remove", (method, data)->removeValue(method,data));
        registerMethod("clear", (method, data)->clearStorage(method,data));
    }

    private boolean getValue(String method, JSONObject json){
        String value = null;
        try {
            String key = json.optString("key",null);
            SharedPreferences pref = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);
            value = pref.getString(key,null);
        }catch (Exception e){
            // resolve null
        }

        resolveTransactionWithResult(method,value);

        return true;
    }

    private boolean setValue(String method, JSONObject json){
        try {
            String key = json.optString("key",null);
            String value = json.optString("value",null);

            SharedPreferences pref = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString(key, value);
            editor.apply();

        }catch (Exception e){}

        resolveTransaction(method);

        return true;
    }

    private boolean removeValue(String method, JSONObject json){
        try {
            String key = json.optString("key",null);
            SharedPreferences pref = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.remove(key);
            editor.apply();

        }catch (Exception e){}

        resolveTransaction(method);

        return true;

    }

    private boolean clearStorage(String method, JSONObject json){
        try {
            SharedPreferences pref = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.clear();
            editor.apply();
        }catch (Exception e){}

        resolveTransaction(method);

        return true;
    }
}
