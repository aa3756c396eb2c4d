/*
 * Pairs a decoded Bitmap with the CacheMetadata that describes its source, so both travel
 * together; either part can be replaced through its setter.
 */
package com.torvazo.common.beans;

import android.graphics.Bitmap;

public class BitmapEntry {
    private Bitmap bitmap;
    private CacheMetadata metadata;

    public BitmapEntry(Bitmap bitmap, CacheMetadata metadata) {
        this.bitmap = bitmap;
        this.metadata = metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public CacheMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(CacheMetadata metadata) {
        this.metadata = metadata;
    }
}
