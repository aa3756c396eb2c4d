/*
 * Stores configuration values as rows of integer code and text in the config table, reading and
 * writing through the handle held by BaseDbHelper. onCreate builds the config table before the
 * subclass's createTables hook, and it is final so that order always holds.
 */
package com.torvazo.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvazo.common.beans.TypedValue2;

public abstract class ConfigDbHelper extends BaseDbHelper {
	public ConfigDbHelper(final Context context, final String dbName, final int version) {
		super(context, dbName, version);
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		DbSchema.createConfigTable(db);
		super.onCreate(db);
	}

	/**
	 * A missing row still yields a TypedValue2 whose text is null, so use hasConfig to tell a
	 * missing row from a stored null. Column 1 is value.
	 */
	public TypedValue2 getConfig(final int code) {
		Cursor c = getDatabase().query(true, DbSchema.TABLE_CONFIG, null, DbSchema.CONFIG_COLUMNS[0] + "=" + code, null, null, null, null, null);
		try {
			boolean conf = c.moveToFirst();
			return conf ? new TypedValue2(code, c.getString(1)) : new TypedValue2(code, null);
		} finally {
			c.close();
		}
	}

	public boolean hasConfig(final int code) {
		Cursor c = getDatabase().query(true, DbSchema.TABLE_CONFIG, null, DbSchema.CONFIG_COLUMNS[0] + "=" + code, null, null, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	int insertConfig(final TypedValue2 config) {
		ContentValues values = new ContentValues();
		values.put(DbSchema.CONFIG_COLUMNS[0], config.getCode());
		values.put(DbSchema.CONFIG_COLUMNS[1], config.getTextOrDefault(null));
		return (int) getDatabase().insert(DbSchema.TABLE_CONFIG, null, values);
	}

	/**
	 * Saves in two steps: it inserts when no row has the code, and otherwise updates only the
	 * value column of that row.
	 */
	public void saveConfig(final TypedValue2 config) {
		if (!hasConfig(config.getCode())) {
			insertConfig(config);
		} else {
			ContentValues values = new ContentValues();
			values.put(DbSchema.CONFIG_COLUMNS[1], config.getTextOrDefault(null));
			String where = DbSchema.CONFIG_COLUMNS[0] + "=" + config.getCode();
			getDatabase().update(DbSchema.TABLE_CONFIG, values, where, null);
		}
	}

	/**
	 * Deletes every row of the config table but keeps the table itself.
	 */
	public void clearConfig() {
		getDatabase().delete(DbSchema.TABLE_CONFIG, null, null);
	}
}
