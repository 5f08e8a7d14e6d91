/*
 * Singleton store for app settings in the "fenmero" SharedPreferences file, including values
 * scoped to a content ID by prefixing their keys. Reads open that file directly, while writes and
 * removals go through the inherited BasePreferences put and remove helpers. Clearing and copying a
 * content's values both scan every stored entry and pick out the keys carrying that content's
 * prefix. migrateUserSettings copies everything from the USER_SETTING file once, guarded by a
 * stored flag.
 */
package com.fenmero.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.utilities.BasePreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//
// アプリのSharedPreferences（設定値）を提供するシングルトンユーティリティクラス
//
public class BaseAppPreferences extends BasePreferences {

	public static BaseAppPreferences getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Package-private so that the nested holder supplies the one shared instance.
	 */
	BaseAppPreferences() {
	}

	// コンテンツ用のSharedPreference（設定値）のキーを、コンテンツIDのプレフィクス（接頭辞）付きで生成する
	private static String contentsKey(String contentsId, String key) {
		// Example: contentsId "shop1" and key "theme" give "apc_contents_prefs_shop1_theme"; a
		// null contentsId becomes the text "null" inside the prefix.
		String prefsPrefix = "apc_contents_prefs_" + contentsId + "_";
		return prefsPrefix + key;
	}

	// コンテンツIDを設定する
	public final void setCurrentContentsId(final Context context, final String value) {
		// Stored through the inherited putString under the unscoped key "current_contents_id",
		// which getCurrentContentsId reads back.
		putString(context, "current_contents_id", value);
	}

	// コンテンツIDを取得する
	public final String getCurrentContentsId(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
		// Returns null if no content ID has been stored yet.
		return prefs.getString("current_contents_id", null);
	}

	// コンテンツ用のSharedPreferenceに文字列データを設定する
	public final void setContentsPref(final Context context,
																		final String contentsId, final String key, final String value) {
		putString(context, contentsKey(contentsId, key), value);
	}

	// コンテンツ用のSharedPreferenceから文字列データを取得する
	public final String getContentsString(final Context context,
																				final String contentsId, final String key, final String defaultValue) {
		String prefsKey = contentsKey(contentsId, key);
		SharedPreferences prefs = context.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
		return prefs.getString(prefsKey, defaultValue);
	}

	// コンテンツ用のSharedPreferenceデータを削除する
	public final synchronized void removeContentsPref(final Context context,
																										final String contentsId, final String key) {
		// Builds the same prefixed key as setContentsPref, so callers pass the unprefixed key.
		remove(context, contentsKey(contentsId, key));
	}

	// コンテンツ用のSharedPreferenceデータを全て削除する
	public final synchronized void clearContentsPrefs(final BaseAppActivity activity, final String contentsId) {
		SharedPreferences prefs = activity.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
		Map prefsMapAll = prefs.getAll();

		if (prefsMapAll != null) {
			String prefsPrefix = "apc_contents_prefs_" + contentsId + "_";
            // Pattern.quote makes any regex characters in the ID literal, and (.+) requires at
            // least one character after the prefix. Because IDs may contain underscores, the
            // prefix for ID "a" also matches keys written for ID "a_b", so those are cleared too.
            Pattern keyPattern = Pattern.compile("^" + Pattern.quote(prefsPrefix) + "(.+)$");
            Set prefsMapAllSet = prefsMapAll.entrySet();
			Iterator prefsMapIterator = prefsMapAllSet.iterator();
			while (prefsMapIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)prefsMapIterator.next();
                String key = (String)entry.getKey();

                Matcher matcher = keyPattern.matcher(key);
                if (matcher.matches()) {
                    // SharedPreferenceのキーからコンテンツーIDプレフィクスを除いたもの（ユーザーが指定したもの）
                    String unprefixedKey = matcher.group(1);
					// Rebuilding the key from the captured group reproduces the stored key, so
					// this removes exactly the matched entry.
					remove(activity, contentsKey(contentsId, unprefixedKey));
				}
            }
        }
	}

    // コンテンツ用のSharedPreferenceデータを指定したコンテンツIDのものからコピーする
    public final void copyContentsPrefs(final BaseAppActivity activity, final String fromContentsId, final String toContentsId) {
        SharedPreferences prefs = activity.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
        Map prefsMapAll = prefs.getAll();

        if (prefsMapAll != null) {
            String prefsPrefix = "apc_contents_prefs_" + fromContentsId + "_";
            // Same prefix match as clearContentsPrefs; target keys with the same suffix are
            // overwritten, and other keys of the target ID are left untouched.
            Pattern keyPattern = Pattern.compile("^" + Pattern.quote(prefsPrefix) + "(.+)$");
            Set prefsMapAllSet = prefsMapAll.entrySet();
            Iterator prefsMapIterator = prefsMapAllSet.iterator();
            while (prefsMapIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)prefsMapIterator.next();
                String key = (String)entry.getKey();

                Matcher matcher = keyPattern.matcher(key);
                if (matcher.matches()) {
                    // SharedPreferenceのキーからコンテンツーIDプレフィクスを除いたもの（ユーザーが指定したもの）
                    String unprefixedKey = matcher.group(1);
                    Object value = entry.getValue();

                    // Each type is written back with its matching setter; any other value type,
                    // such as a string set, is not copied.
                    if (value instanceof Boolean) {
                        putBoolean(activity, contentsKey(toContentsId, unprefixedKey),
                                (boolean)value);
                    }
                    else if (value instanceof Float) {
                        putFloat(activity, contentsKey(toContentsId, unprefixedKey),
                                (float)value);
                    }

                    else if (value instanceof Integer) {
                        putInt(activity, contentsKey(toContentsId, unprefixedKey),
                                (int)value);
                    }

                    else if (value instanceof Long) {
                        putLong(activity, contentsKey(toContentsId, unprefixedKey),
                                (long)value);
                    }

                    else if (value instanceof String) {
                        putString(activity, contentsKey(toContentsId, unprefixedKey),
                                (String)value);
                    }
                }
            }
        }
    }
	// 固有IDを設定する
	public final void setUniqueId(final Context context, final String value) {
		putString(context, "unique_id", value);
	}

	//
	// SharedPreferencesの移行処理：
	// USER_SETTING SharedPreferencesに格納されていた全ての値を取得して、
	// システムSharedPreferencesに付け替えをする（移行済みの場合は何もしない）
	//
	public final void migrateUserSettings(final BaseApplication application) {
		SharedPreferences defaultPrefs = application.getSharedPreferences("fenmero", Context.MODE_PRIVATE);
		// Once the flag is true, migration is skipped. The flag is set only after the copy loop,
		// so an interrupted migration runs again in full on the next call.
		boolean migratedSetting = defaultPrefs.getBoolean("user_settings_migrated", false);
		if (migratedSetting) {
			return;
		}

		SharedPreferences userSettingPrefs = application.getSharedPreferences("USER_SETTING", Context.MODE_PRIVATE);
		if (userSettingPrefs != null) {
			Map userSettingMapAll = userSettingPrefs.getAll();
			if (userSettingMapAll != null) {
                Set userSettingMapAllSet = userSettingMapAll.entrySet();
                Iterator userSettingMapIterator = userSettingMapAllSet.iterator();
                while (userSettingMapIterator.hasNext()) {
                    // Keys are copied unchanged, so an existing value under the same key is
                    // overwritten.
                    Map.Entry entry = (Map.Entry) userSettingMapIterator.next();
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();

                    if (value instanceof Boolean) {
                        putBoolean(application, key, (boolean) value);
                    } else if (value instanceof Float) {
                        putFloat(application, key, (float) value);
                    } else if (value instanceof Integer) {
                        putInt(application, key, (int) value);
                    } else if (value instanceof Long) {
                        putLong(application, key, (long) value);
                    } else if (value instanceof String) {
                        putString(application, key, (String) value);
                    }
                }
            }

			// SharedPreferenceの移行処理が一度行なわれたことを示すフラグを記録する
			putBoolean(application, "user_settings_migrated", true);
		}
	}

	static final class InstanceHolder {

		/**
		 * Created on the first getInstance call; class initialization guarantees this happens
		 * once, even across threads.
		 */
		static final BaseAppPreferences instance = new BaseAppPreferences();
	}
}
