// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
// It keeps the rows that apps insert (images, video, audio) in memory, each with a file under
// the shared storage (RELATIVE_PATH, or DCIM) that openFile opens, and answers queries for the
// _data, _display_name, mime_type and _size columns. Host installs it when it launches the app.
// Images.Media.getBitmap (a shadow, in robolectric.properties) decodes the picture stored, as Android does.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows live only in this instance's map, keyed by the id that insert appends to the given URI.
 * Query, update, delete, getType and openFile each find their row by parsing that id back out of
 * the URI, so the URI's table path does not matter.
 */
public class MediaStoreProvider extends ContentProvider {
	private final Map<Long, ContentValues> rows = new HashMap<>();
	private long nextId = 1;

	@Implements(MediaStore.Images.Media.class)
	public static class Images {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
			try (InputStream in = cr.openInputStream(url)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	public static MediaStoreProvider install() {
		return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String dir = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
				? values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : Environment.DIRECTORY_DCIM;
		long id = nextId++;
		String name = values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)
				? values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) : "media_" + id;
		File file = new File(new File(Environment.getExternalStorageDirectory(), dir), name);
		file.getParentFile().mkdirs();
		row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		rows.put(id, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE};
		MatrixCursor cursor = new MatrixCursor(columns);
		if (row != null) {
			File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = MediaStore.MediaColumns.SIZE.equals(columns[i]) ? file.length() : row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		ContentValues row = rows.remove(ContentUris.parseId(uri));
		return row != null && new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete() ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.parseMode(mode));
	}
}
