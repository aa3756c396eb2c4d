/*
 * Caches thumbnail paths per file id in the thumbs table, one row per file holding its JSON cache
 * metadata and up to three size-specific paths. Every lookup binds the file id as a query argument
 * and reads through the handle kept by BaseDbHelper. A null size selects all sizes, while a given
 * size selects only that size's column.
 */
package com.torvazo.common.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvazo.common.StorageFile;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.ThumbSet;
import com.torvazo.common.chooser.ThumbSize;

@SuppressWarnings("UnusedDeclaration")
public abstract class ThumbDbHelper extends BaseDbHelper {
	public abstract StorageFile getFsFile();

	protected ThumbDbHelper() {
		super(null, null, 0);  // dummy constructor
	}

	/**
	 * With a size, only id, info and that size's column are selected, so column 2 holds that size.
	 * With no size, every column is read in schema order. Returns null when no row matches.
	 */
	public ThumbSet getThumb(final String fileId, final ThumbSize size) {
		String[] fields = size != null ? new String[]{DbSchema.THUMB_COLUMNS[0], DbSchema.THUMB_COLUMNS[1], DbSchema.getThumbColumn(size)} : null;
		Cursor c = getDatabase().query(true, DbSchema.TABLE_THUMBS, fields, DbSchema.THUMB_COLUMNS[0] + "=?", new String[]{fileId}, null, null, null, null);
		try {
			boolean conf = c.moveToFirst();
			if (conf) {
				ThumbSet ts = new ThumbSet(c.getString(0), new CacheMetadata(c.getString(1)));
				if (size != null) {
					ts.setThumb(size, c.getString(2));
				} else {
					ts.setSmall(c.getString(2));
					ts.setMedium(c.getString(3));
					ts.setBig(c.getString(4));
				}
				return ts;
			}
		} finally {
			c.close();
		}
		return null;
	}

	public ThumbSet getThumbAny(final String fileId) {
		return getThumb(fileId, null);
	}

	public String getThumbPath(final String fileId, final ThumbSize size) {
		Cursor c = getDatabase().query(true, DbSchema.TABLE_THUMBS, new String[]{DbSchema.getThumbColumn(size)}, DbSchema.THUMB_COLUMNS[0] + "=?", new String[]{fileId}, null, null, null, null);
		try {
			boolean conf = c.moveToFirst();
			return conf ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * With a size, a row counts only when that size's column is non-null; with null, any row for
	 * the id counts.
	 */
	public boolean hasThumb(final String fileId, final ThumbSize size) {
		String where = DbSchema.THUMB_COLUMNS[0] + "=?";
		if (size != null) {
			where += " and " + DbSchema.getThumbColumn(size) + " is not null";
		}
		Cursor c = getDatabase().query(true, DbSchema.TABLE_THUMBS, new String[]{DbSchema.THUMB_COLUMNS[0]}, where, new String[]{fileId}, null, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public boolean hasAnyThumb(final String fileId) {
		return hasThumb(fileId, null);
	}

	/**
	 * Returns the new row id cast to int, which is -1 when SQLiteDatabase.insert fails.
	 */
	int insertThumb(final ThumbSet thumb) {
		ContentValues values = new ContentValues();
		values.put(DbSchema.THUMB_COLUMNS[0], thumb.getKey());
		values.put(DbSchema.THUMB_COLUMNS[1], thumb.getInfo().toJson());
		values.put(DbSchema.THUMB_COLUMNS[2], thumb.getSmall());
		values.put(DbSchema.THUMB_COLUMNS[3], thumb.getMedium());
		values.put(DbSchema.THUMB_COLUMNS[4], thumb.getBig());
		return (int) getDatabase().insert(DbSchema.TABLE_THUMBS, null, values);
	}

	/**
	 * For a new file, all three sizes are inserted from the ThumbSet. For an existing row, only
	 * the column of the given size is overwritten, so size must be non-null in that case.
	 */
	public void saveThumb(final ThumbSet thumb, final ThumbSize size) {
		if (!hasAnyThumb(thumb.getKey())) {
			insertThumb(thumb);
		} else {
			ContentValues values = new ContentValues();
			values.put(DbSchema.getThumbColumn(size), thumb.getThumb(size));
			String where = DbSchema.THUMB_COLUMNS[0] + "=?";
			getDatabase().update(DbSchema.TABLE_THUMBS, values, where, new String[]{thumb.getKey()});
		}
	}

	public void deleteThumb(final String fileId) {
		getDatabase().delete(DbSchema.TABLE_THUMBS, DbSchema.THUMB_COLUMNS[0] + "=?", new String[]{fileId});
	}
}
