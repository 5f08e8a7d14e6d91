/*
 * Answers four locale queries by reading the JVM default Locale or a date formatter, each handler
 * registered in the constructor under the name callers use. Every handler has the same shape: it
 * computes a string inside a try that swallows any exception, resolves the transaction with a
 * one-entry map keyed "value" when the string is non-empty, and otherwise rejects it with
 * "UNKNOWN_ERROR". No state is kept between calls, so the handlers can be invoked in any order.
 */
package com.fenmero.app.api.globalization;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.api.core.ApiBase;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Globalization extends ApiBase {
    public Globalization(Context context) {
        super(context);
        registerMethod("getPreferredLanguage", (transactionId, args)->readPreferredLanguage(transactionId, args));
        registerMethod("getLocaleName", (transactionId, args)->readLocaleName(transactionId, args));
        registerMethod("getCountry", (transactionId, args)->readCountry(transactionId, args));
        registerMethod("dateToString", (transactionId, args)->formatDate(transactionId, args));
    }

    private boolean readPreferredLanguage(String transaction, JSONObject params) {
        String value = null;
        try {
            // The language name is rendered in English whatever the device language is, so a
            // Japanese default locale yields "Japanese".
            value = Locale.getDefault().getDisplayLanguage(Locale.US);
        } catch (Exception ex) { }
        if (!TextUtils.isEmpty(value)) {
            Map<String,Object> result = new HashMap<String, Object>();
            result.put("value", value);
            resolveTransactionWithResult(transaction, result);
        } else {
            rejectTransactionWithResult(transaction, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean readLocaleName(String transaction, JSONObject params) {
        String value = null;
        try {
            // Gives language and country joined by an underscore, e.g. "ja_JP"; a locale with only
            // a language gives just "en".
            value = Locale.getDefault().toString();
        } catch (Exception ex) { }
        if (!TextUtils.isEmpty(value)) {
            Map<String,Object> result = new HashMap<String, Object>();
            result.put("value", value);
            resolveTransactionWithResult(transaction, result);
        } else {
            rejectTransactionWithResult(transaction, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean readCountry(String transaction, JSONObject params) {
        String value = null;
        try {
            // Country is an empty string for a language-only locale such as "en", which makes this
            // call reject rather than resolve.
            value = Locale.getDefault().getCountry();
        } catch (Exception ex) { }
        if (!TextUtils.isEmpty(value)) {
            Map<String,Object> result = new HashMap<String, Object>();
            result.put("value", value);
            resolveTransactionWithResult(transaction, result);
        } else {
            rejectTransactionWithResult(transaction, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean formatDate(String transaction, JSONObject params) {
        String value = null;
        try {
            // A present "date" is read as milliseconds since the epoch; optLong turns a
            // non-numeric value into 0, so it formats as the epoch date instead of failing.
            // Without params or "date" the current date is used, in the default locale's default
            // date style.
            value = DateFormat.getDateInstance().format(params != null && params.has("date") ? new Date(params.optLong("date")) : new Date());
        } catch (Exception ex) { }
        if (!TextUtils.isEmpty(value)) {
            Map<String,Object> result = new HashMap<String, Object>();
            result.put("value", value);
            resolveTransactionWithResult(transaction, result);
        } else {
            rejectTransactionWithResult(transaction, "UNKNOWN_ERROR");
        }
        return true;
    }

}
