/*
 * Enumerates three loading states as plain constants with no behavior.
 */
package com.torvazo.common.chooser;

public enum LoadState {
    LOADING,
    NO_SELECTION,
    DONE
}
