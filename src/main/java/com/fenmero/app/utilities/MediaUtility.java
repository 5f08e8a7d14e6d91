/*
 * Registers a new JPEG or MP4 entry in the shared media store and returns the content Uri from the
 * insert, for a file in a "temp" folder of the app's external cache. Both create methods name the
 * file prefix + timestamp in yyyyMMdd_HHmmss form + extension, taking the folder from getTempDir
 * and the stamp from formatTimestamp.
 */
package com.fenmero.app.utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MediaUtility {
	public static String formatTimestamp(Date date, String format) {
		// Locale.US keeps the digits independent of the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		return dateFormat.format(date);
	}

	public static Uri createImageUri(Context context, String prefix) {
		ContentResolver resolver;
		ContentValues values;

		long date = System.currentTimeMillis();
		String dateString = formatTimestamp(new Date(date), "yyyyMMdd_HHmmss");
		String fileName = prefix + dateString + ".jpg";

		File file = new File(MediaUtility.getTempDir(context), fileName);
		resolver = context.getContentResolver();

		values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, dateString);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		// The row points at the absolute file path; TITLE gets the bare timestamp while
		// DISPLAY_NAME carries the prefix and extension.
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
		// SIZE is added only when the file already exists.
		if (file.exists()) {
			values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		}

		return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static String getTempDir(Context context) {
		File file = new File(context.getExternalCacheDir(), "temp");
		if (!file.exists()) {
			// Returns an empty string when the folder is missing and can't be created.
			if (!file.mkdirs()) {
				return "";
			}
		}
		return file.getPath();
	}

	public static Uri createVideoUri(Context context, String prefix) {
		ContentResolver resolver;
		ContentValues values;

		long date = System.currentTimeMillis();
		String dateString = formatTimestamp(new Date(date), "yyyyMMdd_HHmmss");
		String fileName = prefix + dateString + ".mp4";

		File file = new File(MediaUtility.getTempDir(context), fileName);
		resolver = context.getContentResolver();

		values = new ContentValues();
		values.put(MediaStore.Video.VideoColumns.TITLE, dateString);
		values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
		// DATE_TAKEN is the same millisecond time the name was built from.
		values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, date);
		if (file.exists()) {
			values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
		}

		return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}
}
