// Stand-in for Android's Contacts provider (authority com.android.contacts), which Robolectric does not have.
// An in-memory SQLite database of contacts, raw contacts and their data rows. It answers only what the
// app uses: query contacts, raw_contacts, data and data/phones|emails|postals with SQL selections over the
// provider's column names; insert raw_contacts (each new raw contact gets its own contact) and data;
// delete raw_contacts (with their data and emptied contacts) and data. A contact's display_name is that of
// its structured name row. The host registers it (Host.launch).
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

/**
 * Contacts provider in an in-memory SQLite database that answers only the contacts, raw_contacts,
 * data and data/phones|emails|postals URIs. Unlike Android's provider, each inserted raw contact
 * gets a new contact of its own with no aggregation, and display_name comes only from the
 * structured-name row. Deleting raw contacts also removes their rows at once rather than marking
 * them deleted.
 */
public class ContactsProviderStandIn extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int RAW_CONTACTS = 2;
	private static final int DATA = 3;
	private static final int PHONES = 4;
	private static final int EMAILS = 5;
	private static final int POSTALS = 6;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		StringBuilder dataColumns = new StringBuilder();
		for (int i = 1; i <= 14; i++) {
			dataColumns.append(", data").append(i).append(" TEXT");
		}
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT" + dataColumns + ", data15 BLOB)");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
						+ " CASE WHEN data.mimetype = '" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'"
						+ " THEN 'content://" + ContactsContract.AUTHORITY + "/contacts/' || raw_contacts.contact_id || '/photo'"
						+ " END AS photo_uri FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
				db.execSQL("CREATE VIEW view_contacts AS SELECT contacts._id AS _id, (SELECT data1 FROM view_data"
						+ " WHERE view_data.contact_id = contacts._id AND mimetype = '"
						+ CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1) AS display_name FROM contacts");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case RAW_CONTACTS:
				return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case DATA:
				return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
			case PHONES:
				return queryKind(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
			case EMAILS:
				return queryKind(CommonDataKinds.Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
			case POSTALS:
				return queryKind(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
			default:
				throw new IllegalArgumentException("stand-in does not answer " + uri);
		}
	}

	private Cursor queryKind(String mimeType, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = "mimetype = '" + mimeType + "'" + (selection == null ? "" : " AND (" + selection + ")");
		return db.query("view_data", projection, where, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS: {
				ContentValues raw = new ContentValues(values);
				raw.put("contact_id", db.insert("contacts", "_id", new ContentValues()));
				return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, raw));
			}
			case DATA:
				return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values));
			default:
				throw new IllegalArgumentException("stand-in does not insert into " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS: {
				String raws = "SELECT _id FROM raw_contacts" + (selection == null ? "" : " WHERE " + selection);
				db.delete("data", "raw_contact_id IN (" + raws + ")", selectionArgs);
				int count = db.delete("raw_contacts", selection, selectionArgs);
				db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
				return count;
			}
			case DATA:
				return db.delete("data", selection, selectionArgs);
			default:
				throw new IllegalArgumentException("stand-in does not delete from " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Android's provider applies updates, but here every update throws.
		throw new UnsupportedOperationException("stand-in does not update");
	}

	@Override
	public String getType(Uri uri) {
		// Android's provider returns a MIME type for each URI it knows, but this one gives null
		// for every URI.
		return null;
	}
}
