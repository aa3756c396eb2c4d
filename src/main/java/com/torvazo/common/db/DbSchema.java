/*
 * Names the config and thumbs tables and their columns and builds CREATE TABLE statements from
 * them. Each column array has a parallel type array, in which the same index pairs a column with
 * its SQL type.
 */
package com.torvazo.common.db;

import android.database.sqlite.SQLiteDatabase;

import com.torvazo.common.chooser.ThumbSize;

public class DbSchema {
	public static final String TABLE_CONFIG = "config";
	public static final String[] CONFIG_COLUMNS = { "id", "value" };
	public static final String[] CONFIG_COLUMN_TYPES = { "INTEGER PRIMARY KEY", "TEXT" };

	public static final String TABLE_THUMBS = "thumbs";
	public static final String[] THUMB_COLUMNS = { "file_id", "file_info", "small_thumb", "medium_thumb", "big_thumb" };
	public static final String[] THUMB_COLUMN_TYPES = { "TEXT PRIMARY KEY", "TEXT NOT NULL", "TEXT", "TEXT", "TEXT" };

	public static void createConfigTable(final SQLiteDatabase db) {
		db.execSQL(createTableSql(TABLE_CONFIG, CONFIG_COLUMNS, CONFIG_COLUMN_TYPES));
	}

	/**
	 * Maps a ThumbSize to the small, medium or big thumb column, at indices 2 to 4; any other size
	 * throws, and a null size throws NullPointerException from the switch.
	 */
	public static String getThumbColumn(final ThumbSize size) {
		final String column;
		switch (size) {
			case SMALL:
				column = THUMB_COLUMNS[2];
				break;
			case MEDIUM:
				column = THUMB_COLUMNS[3];
				break;
			case BIG:
				column = THUMB_COLUMNS[4];
				break;
			default:
				throw new IllegalArgumentException("Invalid size type: " + size);
		}
		return column;
	}

	/**
	 * Joins name and type pairs with commas, so types needs at least as many entries as columns.
	 * With closeParan false the statement is left open so callers can append more clauses. For
	 * example, the config table gives CREATE TABLE config (id INTEGER PRIMARY KEY, value TEXT).
	 */
	public static String buildCreateTable(final String table, final String[] columns, final String[] types,
	                                      final boolean closeParan) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			sql.append(columns[i]).append(" ").append(types[i]);
			if (i < columns.length - 1) {
				sql.append(", ");
			}
		}
		if (closeParan) {
			sql.append(")");
		}
		return sql.toString();
	}

	public static String createTableSql(final String table, final String[] columns, final String[] types) {
		return buildCreateTable(table, columns, types, true);
	}
}
