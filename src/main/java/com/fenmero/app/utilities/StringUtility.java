/*
 * Strips one leading and one trailing double quote, each on its own. For example, "abc" becomes
 * abc, "abc also becomes abc, and null stays null.
 */
package com.fenmero.app.utilities;

public final class StringUtility {

	// 前後のダブルクォーテーションを取り除く（WifiInfoのSSIDなど）
	public static String normalize(String str) {
		if (str == null) return null;
		if (str.startsWith("\"")) str = str.substring(1, str.length());
		if (str.endsWith("\"")) str = str.substring(0, str.length() - 1);
		return str;
	}
}
