/*
 * Static file helpers: copyFile copies through file channels and reports any failure as false,
 * deleteFile removes a file or a directory tree now or at exit, substringBeforeLast and
 * getParentPath cut a path string at its last separator, and copyAsset streams a bundled asset
 * into a file, letting I/O errors reach the caller.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtility {

	public static boolean copyFile(File src, File dst, boolean overwrite) {
		FileInputStream sourceStream = null;
		FileOutputStream destinationStream = null;
		boolean succeeded = false;

		try {
			// Returning here skips the cleanup below, so an existing destination is left as it
			// was.
			if (!overwrite && dst.exists()) {
				return false;
			}

			File dstParent = dst.getParentFile();
			if (null != dstParent && !dstParent.exists()) {
				dstParent.mkdirs();
			}

			sourceStream = new FileInputStream(src);
			destinationStream = new FileOutputStream(dst);

			final FileChannel source = sourceStream.getChannel();
			final FileChannel destination = destinationStream.getChannel();
			// transferTo may move fewer bytes than asked, so the loop goes on from the new
			// position until the whole source is copied.
			for (long pos = 0; pos < source.size(); ) {
				long size = source.size();
				pos += source.transferTo(pos, size, destination);
			}

			succeeded = true;

		} catch (FileNotFoundException ignored) {
		} catch (IOException ignored) {
		} finally {
			if (null != sourceStream) {
				try {
					sourceStream.close();
				} catch (IOException ignored) {
				}
			}
			if (null != destinationStream) {
				try {
					destinationStream.close();
				} catch (IOException ignored) {
				}
			}
		}

		// Any failure deletes whatever the destination holds, including an existing file when
		// overwrite is set but the source cannot be opened.
		if (!succeeded && dst.exists()) {
			dst.delete();
		}

		return succeeded;
	}

	public static void deleteFile(File path, boolean onExit) {
		if (!path.exists()) {
			return;
		}

		if (path.isDirectory()) {
			// registered before its children, so that at exit they are deleted first
			if (onExit) {
				path.deleteOnExit();
			}
			File[] files = path.listFiles();
			for (File f : files) {
				deleteFile(f, onExit);
			}
			// Deleted after its children, since a directory must be empty for delete() to succeed.
			if (!onExit) {
				path.delete();
			}
		} else if (path.isFile()) {
			if (onExit) {
				path.deleteOnExit();
			} else {
				path.delete();
			}
		}
	}

	public static String getParentPath(String path) {
        return substringBeforeLast(path, File.separatorChar);
    }

	/**
	 * "a/b/c.txt" with '/' gives "a/b"; with no match the input comes back unchanged.
	 */
	public static String substringBeforeLast(String str, char c) {
		int pos = TextUtils.lastIndexOf(str, c);
		if (0 <= pos && pos < str.length()) {
			return str.substring(0, pos);
		} else {
			return str;
		}
	}

	public static void copyAsset(Context context, String src, File dst) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			AssetManager assetManager = context.getResources().getAssets();
			in = new BufferedInputStream(assetManager.open(src), 4096);
			// Unlike copyFile, this does not create the parent folder; out is closed first so its
			// buffered bytes are flushed.
			out = new BufferedOutputStream(new FileOutputStream(dst), 4096);
			byte[] buf = new byte[4096];
			while (true) {
				int len = in.read(buf, 0, 4096);
				if (len < 0) {
					break;
				}
				out.write(buf, 0, len);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
