/*
 * Enumerates three attachment states as plain constants without fields or methods.
 */
package com.torvazo.common.chooser;

public enum AttachState {
    NONE,
    ATTACHED,
    DETACHED
}
