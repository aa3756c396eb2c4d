/*
 * Keeps thumbnails in memory in an LruCache keyed by string, with each entry tagged with the
 * ThumbSize it was made for and weighed by its bitmap's byte count. A hit whose size tag differs,
 * or which has no bitmap, is removed and reported as a miss. Entries leaving the cache through
 * eviction, removal, replacement or clear either drop a usage count on a RecyclingBitmapDrawable
 * or return their bitmap to BitmapUtils' pool. All public methods are synchronized on the
 * instance.
 */
package com.torvazo.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import com.torvazo.common.beans.LabeledDrawable;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailCache;
import com.torvazo.common.chooser.ThumbnailSource;

public class BitmapMemoryCache implements ThumbnailCache {
	private static final String TAG = BitmapMemoryCache.class.getName();

	private final ThumbnailSource config;
	private final LruCache<String, LabeledDrawable> cache;

	/**
	 * maxSize is in bytes because sizeOf returns byte counts. At 4 bytes per pixel, a 192x192
	 * bitmap takes 147,456 bytes, so a 4 MiB limit holds 28 of them.
	 */
	public BitmapMemoryCache(int maxSize, ThumbnailSource config) {
		cache = new LruCache<String, LabeledDrawable>(maxSize) {

			@Override
			protected void entryRemoved(boolean evicted, String key, LabeledDrawable oldValue, LabeledDrawable newValue) {
				if (oldValue.drawable instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue.drawable).updateUsage(false);
				} else {
					BitmapUtils.poolBitmap(oldValue.drawable.getBitmap());
				}
			}

			@Override
			protected int sizeOf(String key, LabeledDrawable value) {
				// Weighed once at insertion, so a bitmap must keep its byte count while cached.
				return value.drawable.getBitmap().getByteCount();
			}
		};
		this.config = config;
	}

	@Override
	public ThumbnailSource getCache() {
		return config;
	}


	@Override
	public synchronized BitmapDrawable get(String key, ThumbSize size) {
		final LabeledDrawable entry = cache.get(key);

		final LabeledDrawable labeledDrawable = entry;
		if (labeledDrawable != null) {
			final BitmapDrawable bitmapDrawable = labeledDrawable.drawable;
			final Bitmap bitmap = bitmapDrawable != null ? bitmapDrawable.getBitmap() : null;
			// Example: an entry stored as SMALL and requested as BIG is dropped and null is
			// returned, so the caller loads the bitmap again.
			if (bitmap == null || labeledDrawable.label != size) {
				// remove from memory cache
				cache.remove(key);
				return null;
			}
			return bitmapDrawable;
		}
		return null;
	}

	@Override
	public synchronized void put(String key, ThumbSize size, BitmapDrawable drawable) {
		// Marks the drawable as in use; entryRemoved undoes this when the entry leaves.
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).updateUsage(true);
		}
		cache.put(key, new LabeledDrawable(size, drawable));
	}

	@Override
	public synchronized void clear() {
		// evictAll calls entryRemoved for every entry, so each bitmap is released or pooled.
		cache.evictAll();
	}

}
