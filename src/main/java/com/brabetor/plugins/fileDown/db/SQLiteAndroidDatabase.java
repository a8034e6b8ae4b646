package com.brabetor.plugins.fileDown.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one statement from the page with its parameters and answers in the shape that Web SQL code
 * reads: {"rows":[...]} for a query, {"rowsAffected":n} otherwise, with "insertId" for an insert.
 */
public class SQLiteAndroidDatabase {

	public static JSONObject executeSqlBatchStatement(SQLiteDatabase db, String sql, final JSONArray params)
			throws JSONException {
		JSONObject result = new JSONObject();
		int type = DatabaseUtils.getSqlStatementType(sql);
		if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA) {
			// A custom cursor factory is the hook that lets parameters of any JSON type be bound
			// to a query; rawQuery's own selectionArgs only take strings, so they are left null.
			Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
				@Override
				public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
						SQLiteQuery query) {
					bindParams(query, params);
					return new SQLiteCursor(driver, editTable, query);
				}
			}, sql, null, null);
			try {
				JSONArray rows = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						// Each row becomes an object keyed by column name, so when two columns
						// share a name only the last value is kept.
						row.put(cursor.getColumnName(i), columnValue(cursor, i));
					}
					rows.put(row);
				}
				result.put("rows", rows);
			} finally {
				cursor.close();
			}
			return result;
		}
		SQLiteStatement statement = db.compileStatement(sql);
		try {
			bindParams(statement, params);
			// An insert is detected from the text, not from the statement type; for example, "
			// insert into app ..." still matches after trim and toUpperCase.
			if (sql.trim().toUpperCase().startsWith("INSERT")) {
				long insertId = statement.executeInsert();
				// executeInsert returns -1 when no row was inserted, which is reported as
				// rowsAffected 0.
				result.put("rowsAffected", insertId == -1 ? 0 : 1);
				result.put("insertId", insertId);
			} else {
				result.put("rowsAffected", statement.executeUpdateDelete());
			}
		} finally {
			statement.close();
		}
		return result;
	}

	private static void bindParams(SQLiteProgram program, JSONArray params) {
		// JSON positions start at 0 and SQLite bind indices at 1, so element i binds to i + 1; for
		// example, ["新","a2"] binds ?1 and ?2.
		for (int i = 0; i < params.length(); i++) {
			Object value = params.opt(i);
			if (value == null || value == JSONObject.NULL) {
				program.bindNull(i + 1);
			} else if (value instanceof Integer || value instanceof Long) {
				program.bindLong(i + 1, ((Number) value).longValue());
			} else if (value instanceof Number) {
				program.bindDouble(i + 1, ((Number) value).doubleValue());
			} else {
				program.bindString(i + 1, value.toString());
			}
		}
	}

	private static Object columnValue(Cursor cursor, int i) {
		switch (cursor.getType(i)) {
		// SQL NULL maps to JSONObject.NULL so the key still appears in the row. Any other type,
		// blob included, goes through getString.
		case Cursor.FIELD_TYPE_NULL:
			return JSONObject.NULL;
		case Cursor.FIELD_TYPE_INTEGER:
			return cursor.getLong(i);
		case Cursor.FIELD_TYPE_FLOAT:
			return cursor.getDouble(i);
		default:
			return cursor.getString(i);
		}
	}
}
