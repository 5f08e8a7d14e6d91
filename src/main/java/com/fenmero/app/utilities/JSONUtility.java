/*
 * Formats a Date as an ISO-style timestamp with milliseconds and a zone offset in the US locale; a
 * null date gives null.
 */
package com.fenmero.app.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class JSONUtility {
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

	public static String formatIsoDate(Date src) {
		if (null == src)
			return null;

		return dateFormat.format(src);
	}
}
