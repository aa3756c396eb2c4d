/*
 * Enumerates the two layout modes, list and grid, as plain constants.
 */
package com.torvazo.common.chooser;

public enum LayoutMode {
    LIST,
    GRID
}
