/*
 * Exposes one named SQLite database to a script-side object through methods registered by name
 * with ApiBase. The _jsConstructor call only records, in the shared DatabaseManager, which
 * database name this instance id refers to. If that name has not also been opened there, for
 * example through DatabaseFactory's open, every statement is rejected. exec, execTransaction and
 * query all go through runSql, which looks up this instance's connection and runs either one read
 * or a batch of writes inside a single SQLite transaction. runSql then resolves the call with
 * insertId, rowsAffected and rows, or rejects it with code -1 and a message. close drops the
 * mapping and closes the connection through the manager.
 */
package com.fenmero.app.api.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmero.app.api.core.ApiBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database extends ApiBase {

    public Database(Context context) {
        super(context);
        // Every handler returns true on all paths. Each one settles its own transaction id, except
        // the constructor handler, which resolves and rejects nothing.
        registerMethod("_jsConstructor", (id, param) -> initDatabase(id, param));
        registerMethod("exec", (id, param) -> exec(id, param));
        registerMethod("execTransaction", (id, param) -> execTransaction(id, param));
        registerMethod("query", (id, param) -> query(id, param));
        registerMethod("close", (id, param) -> closeDatabase(id, param));
    }

    /**
     * Any exception from the manager becomes a rejection with code -1 and the exception's message.
     * This includes closing an instance with no registered or opened database, which throws inside
     * removeDatabase.
     */
    private boolean closeDatabase(String id, JSONObject param) {
        String error;
        boolean success;
        try {
            DatabaseManager.InstanceHolder.instance.removeDatabase(context, getInstanceId());
            success = true;
            error = "";
        } catch (Exception e) {
            error = e.getMessage();
            success = false;
        }
        if (success) {
            resolveTransaction(id);
            return true;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("code", -1);
        data.put("message", error);
        rejectTransactionWithResult(id, data);
        return true;
    }

    private boolean exec(String id, JSONObject param) {
        String sql = param.optString("sql", null);
        // The single statement is wrapped in a one-element array so it shares the batch path. A
        // fresh DbResult starts with insertId -1 and rowsAffected 0.
        DbResult result = new DbResult();
        runSql(result, new String[]{sql}, id, false);
        return true;
    }

    private boolean execTransaction(String id, JSONObject param) {
        DbResult result = new DbResult();
        // If sqls is missing or not an array, optJSONArray returns null and sqls.length() throws
        // before runSql, so no resolve or reject happens. An empty array reaches runSql and is
        // rejected with an empty message.
        JSONArray sqls = param.optJSONArray("sqls");
        String[] sqlArray = new String[sqls.length()];
        for (int i = 0; i < sqls.length(); i++) {
            sqlArray[i] = sqls.optString(i);
        }
        runSql(result, sqlArray, id, false);
        return true;
    }

    private boolean initDatabase(String id, JSONObject param) {
        // Only the mapping is stored. A later call for the same instance with another name
        // replaces it.
        String dbName = param.optString("name", null);
        DatabaseManager.InstanceHolder.instance.registerName(getInstanceId(), dbName);
        return true;
    }

    private boolean query(String id, JSONObject param) {
        String sql = param.optString("sql", null);
        DbResult result = new DbResult();
        runSql(result, new String[]{sql}, id, true);
        return true;
    }

    private void runSql(DbResult result, String[] sqls, String id, boolean isQuery) {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.InstanceHolder.instance.getDatabase(getInstanceId());
        boolean success = false;
        // A missing connection or an empty batch skips execution. The call is then rejected with
        // DbResult's default empty errorMessage.
        if (db != null && sqls.length > 0) {
            try {
                if (isQuery) {
                    queryRows(db, sqls[0], rows, result);
                } else {
                    executeStatements(db, sqls, result);
                }
                success = true;
            } catch (Exception e) {
                result.errorMessage = e.getMessage();
            }
        }
        HashMap<String, Object> data = new HashMap<>();
        if (success) {
            data.put("insertId", result.insertId);
            data.put("rowsAffected", result.rowsAffected);
            data.put("rows", rows);
            resolveTransactionWithResult(id, data);
        } else {
            data.put("code", -1);
            data.put("message", result.errorMessage);
            rejectTransactionWithResult(id, data);
        }
    }

    /**
     * Each row becomes a map from column name to a value chosen by the storage type of that cell:
     * TEXT gives String, INTEGER gives Long, REAL gives Double, NULL gives null and BLOB gives
     * byte[]. The type is read per cell, so one column can give a Long in one row and a String in
     * the next.
     */
    private static void queryRows(SQLiteDatabase db, String sql, ArrayList<Map<String, Object>> rows, DbResult result) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String[] columns = cursor.getColumnNames();
                Map<String, Object> data = new HashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    int type = cursor.getType(i);
                    if (type == Cursor.FIELD_TYPE_STRING) {
                        data.put(columns[i], cursor.getString(i));
                    } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                        data.put(columns[i], cursor.getLong(i));
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        data.put(columns[i], cursor.getDouble(i));
                    } else if (type == Cursor.FIELD_TYPE_NULL) {
                        data.put(columns[i], null);
                    } else if (type == Cursor.FIELD_TYPE_BLOB) {
                        data.put(columns[i], cursor.getBlob(i));
                    }
                }
                rows.add(data);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // Reads always report insertId 0 and rowsAffected 1, whatever the number of rows returned.
        result.insertId = 0;
        result.rowsAffected = 1;
    }

    /**
     * All statements share one transaction. If any execSQL throws, setTransactionSuccessful is
     * skipped, endTransaction rolls everything back, and the exception reaches runSql as a
     * rejection.
     */
    private static void executeStatements(SQLiteDatabase db, String[] sqls, DbResult result) {
        db.beginTransaction();
        try {
            for (String sql : sqls) {
                db.execSQL(sql);
                long insertId = -1L;
                Cursor cursor = null;
                try {
                    // last_insert_rowid is kept per connection and is not reset by statements that
                    // insert nothing. For example, an UPDATE that runs after an INSERT reports the
                    // INSERT's row id.
                    cursor = db.rawQuery("SELECT last_insert_rowid()", null);
                    if (cursor.moveToFirst()) {
                        insertId = cursor.getLong(0);
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    if (cursor != null) cursor.close();
                }
                // insertId is overwritten for each statement, so the result carries the value from
                // the last statement, or -1 if its lookup failed.
                result.insertId = insertId;
                long rowsAffected = -1L;
                cursor = null;
                try {
                    cursor = db.rawQuery("SELECT changes()", null);
                    if (cursor.moveToFirst()) {
                        rowsAffected = cursor.getLong(0);
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    if (cursor != null) cursor.close();
                }
                // Only positive counts are added, so a failed lookup (-1) leaves the sum
                // unchanged. For example, an INSERT of 2 rows followed by an UPDATE of 3 rows
                // gives 0 + 2 + 3 = 5.
                if (rowsAffected > 0) {
                    result.rowsAffected += rowsAffected;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A per-call accumulator. rowsAffected starts at 0 so executeStatements can sum into it, and
     * errorMessage stays empty unless an exception is caught.
     */
    static class DbResult {
        long insertId = -1;
        long rowsAffected = 0;
        String errorMessage = "";
    }
}
