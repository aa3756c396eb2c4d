/*
 * Loads thumbnails by CacheKey and ThumbSize into BitmapEntry results, and lets callers read or
 * set the Dimensions tied to each ThumbSize, alongside an Android Context.
 */
package com.torvazo.common.chooser;

import android.content.Context;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.Dimensions;

public interface ThumbnailProvider {

    Context getContext();

    Dimensions getThumbnailSize(ThumbSize thumbSize);

    void setThumbnailSize(ThumbSize thumbSize, Dimensions dimensions);

    BitmapEntry loadThumbnail(CacheKey key, ThumbSize size, boolean countAsLoaded);
}
