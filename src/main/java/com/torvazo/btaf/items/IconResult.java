/*
 * Pairs a drawable with a flag saying whether it was loaded. Both are set in the constructor and
 * only read afterwards.
 */
package com.torvazo.btaf.items;

import android.graphics.drawable.Drawable;

public class IconResult {
    private Drawable icon;
    private boolean loaded;

    public IconResult(Drawable icon, boolean loaded) {
        this.icon = icon;
        this.loaded = loaded;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
