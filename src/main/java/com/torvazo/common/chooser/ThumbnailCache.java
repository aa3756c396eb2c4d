/*
 * Stores thumbnails keyed by identifier and ThumbSize, with clear() and access to a
 * ThumbnailSource through getCache().
 */
package com.torvazo.common.chooser;

import android.graphics.drawable.BitmapDrawable;

public interface ThumbnailCache {

    BitmapDrawable get(String identifier, ThumbSize thumbSize);

    void put(String identifier, ThumbSize thumbSize, BitmapDrawable drawable);

    void clear();

    ThumbnailSource getCache();
}
