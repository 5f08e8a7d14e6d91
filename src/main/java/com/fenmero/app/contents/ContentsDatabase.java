/*
 * SQLite store in contents.db holding one row per contents id, created at schema version 1.
 * insertContents adds a row with a version and an archive location, setExtractedContents later
 * fills in the extracted location, getContentsInfo reads a row back as ContentsInfo, and
 * deleteContents removes it. All five row methods are synchronized on the helper, so calls from
 * different threads run one at a time.
 */
package com.fenmero.app.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Keeps the registered contents: id, local version, local contents (archive uri) and extracted contents (path relative to the no-backup dir).
final class ContentsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contents.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONTENTS = "contents";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_LOCAL_VERSION = "local_version";
    private static final String COLUMN_LOCAL_CONTENTS = "local_contents";
    private static final String COLUMN_EXTRACTED_CONTENTS = "extracted_contents";

    ContentsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so a second insert of the same id fails; local_version must be
        // set, while both path columns may be NULL.
        db.execSQL("CREATE TABLE " + TABLE_CONTENTS + " ("
                + COLUMN_ID + " TEXT PRIMARY KEY, "
                + COLUMN_LOCAL_VERSION + " INTEGER NOT NULL, "
                + COLUMN_LOCAL_CONTENTS + " TEXT, "
                + COLUMN_EXTRACTED_CONTENTS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized boolean hasContents(String contentsId) {
        // Reuses the full lookup, so a null or unknown id gives false.
        return getContentsInfo(contentsId) != null;
    }

    synchronized ContentsInfo getContentsInfo(String contentsId) {
        if (contentsId == null) {
            return null;
        }
        // The column order fixes the indexes read below: 0 is local, 1 is extracted, 2 is version.
        Cursor c = getReadableDatabase().query(TABLE_CONTENTS,
                new String[] { COLUMN_LOCAL_CONTENTS, COLUMN_EXTRACTED_CONTENTS, COLUMN_LOCAL_VERSION },
                COLUMN_ID + " = ?", new String[] { contentsId }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // getString gives null for a NULL column, so extracted stays null until
            // setExtractedContents has run for this id.
            return new ContentsInfo(contentsId, c.getString(0), c.getString(1), c.getLong(2));
        } finally {
            // Closed in finally so the cursor is also released on the early return for a missing
            // row.
            c.close();
        }
    }

    synchronized boolean insertContents(String contentsId, long localVersion, String localContents) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, contentsId);
        values.put(COLUMN_LOCAL_VERSION, localVersion);
        values.put(COLUMN_LOCAL_CONTENTS, localContents);
        // insert returns -1 on error, for example a duplicate id, and that becomes false;
        // extracted_contents is left NULL.
        return getWritableDatabase().insert(TABLE_CONTENTS, null, values) != -1;
    }

    synchronized boolean deleteContents(String contentsId) {
        // True only when a row was removed; an unknown id gives false.
        return getWritableDatabase().delete(TABLE_CONTENTS, COLUMN_ID + " = ?", new String[] { contentsId }) > 0;
    }

    synchronized void setExtractedContents(String contentsId, String extractedContents) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EXTRACTED_CONTENTS, extractedContents);
        // The updated-row count is not returned, so an id with no row changes nothing and the
        // caller is not told.
        getWritableDatabase().update(TABLE_CONTENTS, values, COLUMN_ID + " = ?", new String[] { contentsId });
    }
}
