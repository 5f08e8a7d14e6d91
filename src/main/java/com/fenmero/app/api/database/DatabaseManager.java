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
        this.instanceIdsByName = new HashMap<>();
        this.databasesById = new HashMap<>();
    }

    private final HashMap instanceIdsByName;
    private final HashMap databasesById;

    public final SQLiteDatabase getDatabase(String instanceId) {
        return (SQLiteDatabase) (this.instanceIdsByName.containsKey(instanceId) ? this.databasesById.get(this.instanceIdsByName.get(instanceId)) : null);
    }

    public final void closeAll(Context context) {
        Iterator it = this.databasesById.keySet().iterator();

        SQLiteDatabase database;
        while (it.hasNext()) {
            String key = (String) it.next();
            database = (SQLiteDatabase) this.databasesById.get(key);
            database.close();
        }

        LinkedList names = new LinkedList();
        Iterator it2 = this.instanceIdsByName.keySet().iterator();

        while (it2.hasNext()) {
            names.add(it2.next());
        }

        it = names.iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            Intent intent = new Intent("DATABASE_CLOSED");
            intent.putExtra("instanceId", key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        this.databasesById.clear();
        this.instanceIdsByName.clear();
    }

    public final void removeDatabase(Context context, String key) {
        String dbName = (String) this.instanceIdsByName.remove(key);
        SQLiteDatabase database = (SQLiteDatabase) this.databasesById.remove(dbName);
        database.close();
        Intent intent = new Intent("DATABASE_CLOSED");
        intent.putExtra("instanceId", key);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public final void registerName(String key, String dbName) {
        this.instanceIdsByName.put(key, dbName);
    }

    public final void openDatabase(Context context, String instanceName) {
        if (!this.databasesById.containsKey(instanceName)) {
            DatabaseHelper helper = new DatabaseHelper(context, instanceName);
            SQLiteDatabase database = helper.getWritableDatabase();
            this.databasesById.put(instanceName, database);
        }
    }

    static final class InstanceHolder {
        static final DatabaseManager instance = new DatabaseManager();
    }
}
