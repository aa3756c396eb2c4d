/*
 * Thumbnail kinds that map to the MediaStore image thumbnail constants and are chosen from a
 * ThumbSize: SMALL to micro, MEDIUM to mini, BIG to full screen.
 */
package com.torvazo.common.chooser;

import android.provider.MediaStore;

public enum ThumbKind {
    MICRO_KIND,
    MINI_KIND,
    FULL_SCREEN_KIND;

    public int getNativeKind() {
        switch (this) {
            case MICRO_KIND:
                return MediaStore.Images.Thumbnails.MICRO_KIND;
            case MINI_KIND:
                return MediaStore.Images.Thumbnails.MINI_KIND;
            case FULL_SCREEN_KIND:
                return MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
            default:
                throw new IllegalArgumentException("Unk. kind: " + this);
        }
    }

    /**
     * A null size throws NullPointerException from the switch itself, not
     * IllegalArgumentException.
     */
    public static ThumbKind fromSize(ThumbSize size) {
        switch (size) {
            case SMALL:
                return MICRO_KIND;
            case MEDIUM:
                return MINI_KIND;
            case BIG:
                return FULL_SCREEN_KIND;
            default:
                throw new IllegalArgumentException("Unk. size: " + size);
        }
    }
}
