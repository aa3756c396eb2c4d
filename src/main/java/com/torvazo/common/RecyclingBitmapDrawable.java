package com.torvazo.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that keeps track of whether it is being displayed or cached.
 * When the drawable is no longer being displayed or cached and has been used at least once,
 * {@link Bitmap#recycle()} will be called on this drawable's bitmap.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private static final String TAG = RecyclingBitmapDrawable.class.getName();
	/**
	 * Counters can go below zero if updates are unbalanced; recycling treats anything at zero or
	 * below as unused.
	 */
	private int cacheCount;
	private int usageCount;
	private boolean recycleEnabled;

	/**
	 * Notify the drawable that the displayed state has changed. Internally a
	 * count is kept so that the drawable knows when it is no longer being
	 * displayed.
	 *
	 *
	 * @param isDisplayed - Whether the drawable is being displayed or not
	 */
	public void updateUsage(final boolean isDisplayed) {

		synchronized (this) {
			if (isDisplayed) {
				usageCount++;
				recycleEnabled = true;
			} else {
				usageCount--;
			}
		}
		// Called outside the synchronized block, but recycleIfUnused is synchronized itself and
		// checks the counts again.
		recycleIfUnused();
	}

	private synchronized void recycleIfUnused() {

		// The bitmap is recycled only when nothing displays or caches it, it has been in use
		// (recycling is enabled by the first updateUsage(true)), and it is not already recycled,
		// so it is never recycled twice.
		if (usageCount <= 0 && cacheCount <= 0 && recycleEnabled
				&& isBitmapValid()) {
			Logger.debug(TAG, "No longer being used or cached so recycling. "
					+ toString());
			getBitmap().recycle();
		}
	}

	/**
	 * @return true if the associated Bitmap is valid for drawing
	 */
	private synchronized boolean isBitmapValid() {
		final Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}
}
