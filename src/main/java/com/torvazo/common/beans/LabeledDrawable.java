/*
 * Pairs a BitmapDrawable with a ThumbSize label; both fields are public, may be reassigned at any
 * time, and may be null.
 */
package com.torvazo.common.beans;

import android.graphics.drawable.BitmapDrawable;

import com.torvazo.common.chooser.ThumbSize;

public class LabeledDrawable {
    public ThumbSize label;
    public BitmapDrawable drawable;

    public LabeledDrawable(ThumbSize label, BitmapDrawable drawable) {
        this.label = label;
        this.drawable = drawable;
    }
}
