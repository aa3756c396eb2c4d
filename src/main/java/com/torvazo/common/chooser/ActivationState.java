/*
 * Enumerates three activation states as plain constants with no fields or behavior.
 */
package com.torvazo.common.chooser;

public enum ActivationState {
    AUTO,
    ENABLED,
    STARTED
}
