/*
 * Enumerates two scan modes as plain constants with no behavior.
 */
package com.torvazo.common.chooser;

public enum ScanMode {
    PASSIVE,
    MASSIVE
}
