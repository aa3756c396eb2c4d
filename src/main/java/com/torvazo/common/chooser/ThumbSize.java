/*
 * Thumbnail sizes stored as square dp dimensions of 32, 64 and 96, converted to pixels through the
 * given Resources on each call.
 */
package com.torvazo.common.chooser;

import android.content.res.Resources;

import com.torvazo.common.AppUtils;

public enum ThumbSize {
    SMALL(32, 32),
    MEDIUM(64, 64),
    BIG(96, 96);

    private int width;
    private int height;

    ThumbSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(final Resources resources) {
        return AppUtils.dpToPx(resources, width);
    }

    public int getHeight(final Resources resources) {
        return AppUtils.dpToPx(resources, height);
    }
}
