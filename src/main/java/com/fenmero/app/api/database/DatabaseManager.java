/*
 * A process-wide registry, reached through InstanceHolder, that owns the open SQLite connections.
 * It keeps two maps: instance id to database name, and database name to open connection, so
 * several instance ids can share one connection. An instance can use a database only after
 * registerName and openDatabase have both run for the same name, in either order. Closing removes
 * entries and sends a local DATABASE_CLOSED broadcast for each affected instance id. The maps are
 * plain HashMaps, and no method here takes a lock.
 */
package com.fenmero.app.api.database;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class DatabaseManager {

    DatabaseManager() {
        this.namesByInstanceId = new HashMap<>();
        this.databasesByName = new HashMap<>();
    }

    private final HashMap<String, String> namesByInstanceId;
    private final HashMap<String, SQLiteDatabase> databasesByName;

    public final SQLiteDatabase getDatabase(String instanceId) {
        // Returns null when the instance id is unregistered or its name has no open connection.
        return this.namesByInstanceId.containsKey(instanceId) ? this.databasesByName.get(this.namesByInstanceId.get(instanceId)) : null;
    }

    /**
     * Closes every held connection and notifies every registered instance id, including ids whose
     * name was never opened. Both maps are emptied only after all broadcasts are sent.
     */
    public final void closeAll(Context context) {
        Iterator<String> it = this.databasesByName.keySet().iterator();

        SQLiteDatabase database;
        while (it.hasNext()) {
            String key = it.next();
            database = this.databasesByName.get(key);
            database.close();
        }

        LinkedList<String> instanceIds = new LinkedList<>();
        Iterator<String> it2 = this.namesByInstanceId.keySet().iterator();

        while (it2.hasNext()) {
            instanceIds.add(it2.next());
        }

        it = instanceIds.iterator();

        while (it.hasNext()) {
            String key = it.next();
            Intent intent = new Intent("DATABASE_CLOSED");
            intent.putExtra("instanceId", key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        this.databasesByName.clear();
        this.namesByInstanceId.clear();
    }

    /**
     * Only this instance's mapping is dropped, but the connection is closed and removed by name.
     * Other instance ids mapped to that name then get null from getDatabase until the name is
     * opened again. An unknown id or unopened name leaves database null, and close throws
     * NullPointerException before any broadcast.
     */
    public final void removeDatabase(Context context, String key) {
        String dbName = this.namesByInstanceId.remove(key);
        SQLiteDatabase database = this.databasesByName.remove(dbName);
        database.close();
        Intent intent = new Intent("DATABASE_CLOSED");
        intent.putExtra("instanceId", key);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public final void registerName(String instanceId, String dbName) {
        this.namesByInstanceId.put(instanceId, dbName);
    }

    /**
     * Does nothing if the name already has a connection. Otherwise getWritableDatabase creates or
     * opens the file, and any exception it throws propagates to the caller.
     */
    public final void openDatabase(Context context, String dbName) {
        if (!this.databasesByName.containsKey(dbName)) {
            DatabaseHelper helper = new DatabaseHelper(context, dbName);
            SQLiteDatabase database = helper.getWritableDatabase();
            this.databasesByName.put(dbName, database);
        }
    }

    static final class InstanceHolder {
        static final DatabaseManager instance = new DatabaseManager();
    }
}
