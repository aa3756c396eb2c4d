/*
 * Hooks for thumbnail work keyed by CacheKey: onRequest takes a force flag and a CancelFlag,
 * decode builds a Bitmap for a size and dimensions, and onLoaded or onFailed receive the result.
 */
package com.torvazo.common.chooser;

import android.graphics.Bitmap;

import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.Dimensions;

public interface ThumbnailSource {

    boolean onRequest(CacheKey key, boolean force, CancelFlag cancelFlag);

    Bitmap decode(CacheKey key, ThumbSize thumbSize, Dimensions dimensions);

    void onLoaded(CacheKey key, CacheMetadata metadata, ThumbSize size, Bitmap bitmap);

    void onFailed(CacheKey key);
}
