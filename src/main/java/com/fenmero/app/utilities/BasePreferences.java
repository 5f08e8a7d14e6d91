/*
 * Gives subclasses helpers that write or remove one key in the private SharedPreferences file
 * named "fenmero". Each helper opens a fresh editor, makes one change and calls apply(), which
 * updates the in-memory values at once and writes to disk in the background. A null preferences
 * object or editor turns the call into a no-op. The put methods are synchronized on the instance,
 * and putFloat, putLong and putBoolean need a ContextWrapper rather than a plain Context.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class BasePreferences {

    /**
     * Returns null only when the preferences lookup does, which remove and putString check for.
     */
    protected final Editor getEditor(Context context) {
        SharedPreferences pref = context.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
        if (null == pref) return null;
        return pref.edit();
    }

    protected final void remove(Context context, String key) {
        Editor editor = this.getEditor(context);
        if (null == editor) return;
        editor.remove(key);
        editor.apply();
    }

    protected final synchronized void putInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
        Editor editor = (null == pref) ? null : pref.edit();
        if (null == editor) return;
        editor.putInt(key, value);
        editor.apply();
    }

    protected final synchronized void putString(Context context, String key, String value) {
        Editor editor = this.getEditor(context);
        if (null == editor) return;
        editor.putString(key, value);
        editor.apply();
    }

    protected final synchronized void putFloat(ContextWrapper context, String key, float value) {
        SharedPreferences pref = context.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
        Editor editor = (null == pref) ? null : pref.edit();
        if (null == editor) return;
        editor.putFloat(key, value);
        editor.apply();
    }

    protected final synchronized void putLong(ContextWrapper context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
        Editor editor = (null == pref) ? null : pref.edit();
        if (null == editor) return;
        editor.putLong(key, value);
        editor.apply();
    }

    protected final synchronized void putBoolean(ContextWrapper context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
        Editor editor = (null == pref) ? null : pref.edit();
        if (null == editor) return;
        editor.putBoolean(key, value);
        editor.apply();
    }
}
