/*
 * Base SQLiteOpenHelper that keeps the database handle it was last given, so subclasses can run
 * queries through getDatabase. The handle is stored in onCreate and onUpgrade before the subclass
 * hooks run, so those hooks can use it. Otherwise it stays null until openWritableDatabase is
 * called.
 */
package com.torvazo.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvazo.common.Logger;

public abstract class BaseDbHelper extends SQLiteOpenHelper {
	protected Context context;
	private SQLiteDatabase db;

	protected abstract void createTables();
	protected abstract void upgradeTables(int oldVersion, int newVersion);

	public BaseDbHelper(final Context context, final String dbName, final int version) {
		super(context, dbName, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		this.db = db;
		createTables();
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldV, final int newV) {
		Logger.info(getClass().getName(), "Updating db '" + db.getPath() + "' from version " + oldV + " to " + newV);
		this.db = db;
		upgradeTables(oldV, newV);
	}

	protected void openWritableDatabase() {
		db = getWritableDatabase();
	}

	protected SQLiteDatabase getDatabase() {
		return db;
	}
}
