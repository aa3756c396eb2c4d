/*
 * Enumerates a NONE value plus three dialog button roles as plain constants.
 */
package com.torvazo.common.chooser;

public enum DialogButton {
    NONE,
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
