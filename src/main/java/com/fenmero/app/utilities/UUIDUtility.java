/*
 * Returns a new random version-4 UUID in its 36-character string form.
 */
package com.fenmero.app.utilities;

import java.util.UUID;

public final class UUIDUtility {

	// ランダムなUUID文字列を生成する
	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
