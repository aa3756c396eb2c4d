/*
 * Selection modes with integer codes and three checks; FILES_AND_DIRS passes both include checks,
 * while AS_EXPLORER is the only non-explicit mode and passes neither.
 */
package com.torvazo.common.chooser;

public enum SelectionMode {
    ONLY_FILES(1),
    ONLY_DIRS(2),
    FILES_AND_DIRS(3),
    AS_EXPLORER(4);

    public int mode;

    SelectionMode(int mode) {
        this.mode = mode;
    }

    public boolean isExplicit() {
        return this != SelectionMode.AS_EXPLORER;
    }

    public boolean includesFiles() {
        return this == SelectionMode.ONLY_FILES || this == SelectionMode.FILES_AND_DIRS;
    }

    public boolean includesDirs() {
        return this == SelectionMode.ONLY_DIRS || this == SelectionMode.FILES_AND_DIRS;
    }
}
