/*
 * Opens an existing SQLite file of name/value rows, then updates or reads rows by name until
 * close() is called; if the file was missing, the query methods have no database to use.
 */
package com.symbol.cu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class GetData {

	/**
	 * Stays null when the file was absent; only close() checks for that.
	 */
	private SQLiteDatabase database;
	@SuppressWarnings("unused")
	private String[] settingsColumns = { "_id", "name", "value" };


	/**
	 * Constructs the object
	 * 
	 * @param context
	 * @param db	path of the database file; opened only if it exists
	 */
	GetData(Context context, String db) {
		File file = new File(db);
		// Without this check openOrCreateDatabase would create an empty file.
		if (file.exists()) {
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		}
		
	}

	/**
	 * Closes database connection
	 * 
	 */
	public void close() {
		if (database != null) {
			database.close();
		}

	}

	/**
	 * Overwrites a value in a given table based on a reference key
	 * 
	 * @param tableName
	 * @param key
	 * @param value
	 */
	public void updateValue(String tableName, String key, String value) {

		ContentValues values = new ContentValues();
		values.put("value", value);
		// Only rows whose name equals key change; no match changes nothing.
		database.update(tableName, values, "name=?", new String[] { String.valueOf(key) });
	}
	
	/**
	 * returns entire value of row specified by 'name'
	 * 
	 * @param tableName	
	 * @param name	the catogory of data
	 * @return	the rest of the row
	 */
	public Cursor getValue(String tableName, String name){
		// The caller must close the returned cursor.
		return database.rawQuery("SELECT * FROM "+tableName+" WHERE name=?", new String[] { String.valueOf(name) });
	}
	
	/**
	 * returns entire table
	 * 
	 * @param tableName
	 * @return	table
	 */
	public Cursor getTable(String tableName){
		// As with getValue, the cursor is left open for the caller.
		return database.rawQuery("SELECT * FROM "+tableName, null);
	}
}
