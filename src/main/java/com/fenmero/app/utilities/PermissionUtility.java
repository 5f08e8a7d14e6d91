/*
 * Reports whether the app holds a given permission by comparing ContextCompat's check with
 * PERMISSION_GRANTED; any other result gives false.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionUtility {

	// パーミッションが許可されているかを返す
	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
