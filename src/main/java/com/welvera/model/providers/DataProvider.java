/*
 * Gives read-only query access to three SQLite tables through one content authority, with a shared
 * UriMatcher turning each URI path into a table name and a MIME type. A fourth path,
 * stopBluetoothProcess, works as a command rather than a table: inserting into it stops the
 * Bluetooth controller. onCreate opens the writable database that query uses; delete and update
 * change nothing and report zero rows.
 */
package com.welvera.model.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.welvera.model.bluetooth.BluetoothController;
import com.welvera.model.database.DatabaseHelper;

public class DataProvider extends ContentProvider {
	
	////
	// UriMatcher
	////
	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		// Codes 1 to 3 are the table paths handled by getTableName and getType; code 4 is handled
		// only by insert, so querying it or asking its type throws.
		uriMatcher.addURI("com.welvera.provider.data", "downloads",  1);
		uriMatcher.addURI("com.welvera.provider.data", "shipments",  2);
		uriMatcher.addURI("com.welvera.provider.data", "config", 3);
		uriMatcher.addURI("com.welvera.provider.data", "stopBluetoothProcess", 4);
	}
	
	/**
	 * Throws IllegalArgumentException for code 4 and for unmatched paths, so an unsupported query
	 * fails before touching the database.
	 */
	private String getTableName(Uri uri) {
		String tableName;
		
		switch (uriMatcher.match(uri)) {
			case 1: 
				tableName = "downloads";
				break;
				
			case 2:
				tableName = "shipments";
				break;
				
			case 3:
				tableName = "config";
				break;
							
			default: 
				throw new IllegalArgumentException("Uri no admitida: " + uri);
		}

		return tableName;
	}
	
	private SQLiteDatabase database;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		
		switch (uriMatcher.match(uri)) {
			case 1: 
				// Directory types, since every matched URI names a whole table and none carries a
				// row id.
				type = "vnd.android.cursor.dir/vnd.btaf.downloads";
				break;
	
			case 2: 
				type = "vnd.android.cursor.dir/vnd.btaf.shipments";
				break;
				
			case 3:
				type = "vnd.android.cursor.dir/vnd.btaf.config";
				break;
				
			default: 
				throw new IllegalArgumentException("Uri no admitida: " + uri);
		}
				
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Una inserción en "stopBluetoothProcess" detiene el proceso Bluetooth.
		if (uriMatcher.match(uri) == 4) {
			// The flag is raised for the duration of stop and cleared in finally, so it resets
			// even if stop throws.
			BluetoothController.stopping = true;
			try {
				BluetoothController.getInstance().stop();
			} finally {
				BluetoothController.stopping = false;
			}
		}
		// Null for every insert: no row is written, even for the table URIs.
		return null;
	}

	@Override
	public boolean onCreate() {
		database = DatabaseHelper.getInstance(getContext(), null).getWritableDatabase();
		// Returning false when no database was opened reports that the provider failed to start.
		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {

		// Definimos las tablas que deben ser consultadas.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Resolving the table first means an unknown URI throws before any query runs.
		qb.setTables(getTableName(uri));

		// Apply the query to the underlying database.
		Cursor c = qb.query(database, projection, where, whereArgs, null, null, sortOrder);

		// Register the contexts ContentResolver to be notified if
		// the cursor result set changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		// Return a cursor to the query result.
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}

}
