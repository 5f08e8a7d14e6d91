/*
 * Exercises the database API through DataCalls, in an order the steps need. A factory instance
 * opens one.db and two.db by name, _jsConstructor binds the page instances db1 and db2 to them,
 * and SQL then runs on those instances through exec, execTransaction and query. After close or
 * closeAllDatabases an instance rejects further SQL, and an onDatabaseClosed event names it.
 */
package com.fenmero.app.api.database;

import android.app.Activity;

import com.fenmero.app.api.DataCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class DatabaseTest {
	/**
	 * Calls one method on the given instance and asserts the expected answer name, showing the
	 * whole call on failure. It returns the answer's JSON so the caller can read its result or
	 * error.
	 */
	static JSONObject sql(Activity a, String method, String instance, JSONObject args, String answer) throws Exception {
		Page.Call c = DataCalls.call(a, "fenmero.database", instance, method, args);
		assertEquals(c.toString(), answer, c.name);
		return c.object();
	}

	@Test
	public void openExecQueryClose() throws Exception {
		Activity a = Host.startWithPage();
		String factory = "fenmero.database.databasefactory";
		// Each open resolves with the requested name in its result.
		for (String name : new String[]{"one.db", "two.db"}) {
			Page.Call open = DataCalls.call(a, factory, "f", "open", new JSONObject().put("name", name));
			assertEquals(name, open.object().getJSONObject("result").getString("name"));
		}
		// the page's constructor of a database instance names its database (it gets no answer)
		Page.call(Host.webView(a), Page.command("fenmero.database", "_jsConstructor", new JSONObject().put("name", "one.db")).put("instanceId", "db1"));
		Page.call(Host.webView(a), Page.command("fenmero.database", "_jsConstructor", new JSONObject().put("name", "two.db")).put("instanceId", "db2"));

		sql(a, "exec", "db1", new JSONObject().put("sql", "CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT, score REAL)"), "nativeResolve");
		// The first row of a fresh table gets id 1, so insertId and rowsAffected are both 1.
		JSONObject insert = sql(a, "exec", "db1", new JSONObject().put("sql", "INSERT INTO t (name, score) VALUES ('a', 1.5)"), "nativeResolve").getJSONObject("result");
		assertEquals(1, insert.getInt("insertId"));
		assertEquals(1, insert.getInt("rowsAffected"));
		JSONObject tx = sql(a, "execTransaction", "db1", new JSONObject().put("sqls", new JSONArray()
				.put("INSERT INTO t (name, score) VALUES ('b', 2)").put("INSERT INTO t (name) VALUES ('c')")), "nativeResolve").getJSONObject("result");
		// The two inserts in one transaction give rowsAffected 2, and insertId is the id of the
		// last row, 3.
		assertEquals(3, tx.getInt("insertId"));
		assertEquals(2, tx.getInt("rowsAffected"));
		JSONArray rows = sql(a, "query", "db1", new JSONObject().put("sql", "SELECT * FROM t ORDER BY id"), "nativeResolve").getJSONObject("result").getJSONArray("rows");
		assertEquals(3, rows.length());
		assertEquals("a", rows.getJSONObject(0).getString("name"));
		assertEquals(1.5, rows.getJSONObject(0).getDouble("score"), 0.0);
		// Row c was inserted without a score, so its score comes back as JSON null.
		assertTrue(rows.getJSONObject(2).isNull("score"));
		JSONObject wide = sql(a, "query", "db1", new JSONObject().put("sql", "SELECT 1797027723479 AS ms, 1.23456789 AS d"), "nativeResolve")
				.getJSONObject("result").getJSONArray("rows").getJSONObject(0);
		// 1797027723479 does not fit in an int, so it must come back intact as a long, and
		// 1.23456789 must come back as the exact same double.
		assertEquals(1797027723479L, wide.getLong("ms"));
		assertEquals(1.23456789, wide.getDouble("d"), 0.0);

		// bad SQL is rejected, and a failed transaction leaves nothing behind
		JSONObject error = sql(a, "exec", "db1", new JSONObject().put("sql", "SELEC nothing"), "nativeReject").getJSONObject("error");
		// Bad SQL rejects with code -1 and a message containing "syntax error".
		assertEquals(-1, error.getInt("code"));
		assertTrue(error.getString("message"), error.getString("message").contains("syntax error"));
		// The second statement names a missing table, so the whole transaction rejects and the
		// insert of d is undone, which the row count of 3 below proves.
		sql(a, "execTransaction", "db1", new JSONObject().put("sqls", new JSONArray()
				.put("INSERT INTO t (name) VALUES ('d')").put("INSERT INTO nowhere VALUES (1)")), "nativeReject");
		sql(a, "query", "db1", new JSONObject().put("sql", "SELECT * FROM missing"), "nativeReject");
		assertEquals(3, sql(a, "query", "db1", new JSONObject().put("sql", "SELECT * FROM t"), "nativeResolve").getJSONObject("result").getJSONArray("rows").length());

		sql(a, "close", "db1", new JSONObject(), "nativeResolve");
		// Closing db1 fires onDatabaseClosed with its instance id, and db1 then rejects even
		// SELECT 1.
		assertEquals("db1", ((JSONObject) DataCalls.event("onDatabaseClosed")).getString("instanceId"));
		sql(a, "exec", "db1", new JSONObject().put("sql", "SELECT 1"), "nativeReject");

		// closeAllDatabases closes the remaining db2, which then rejects queries too.
		assertEquals("nativeResolve", DataCalls.call(a, factory, "f", "closeAllDatabases", new JSONObject()).name);
		assertNotNull(DataCalls.event("onDatabaseClosed"));
		assertEquals("db2", ((JSONObject) DataCalls.event("onDatabaseClosed")).getString("instanceId"));
		sql(a, "query", "db2", new JSONObject().put("sql", "SELECT 1"), "nativeReject");
	}
}
