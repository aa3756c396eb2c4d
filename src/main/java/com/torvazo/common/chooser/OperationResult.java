/*
 * Enumerates four operation outcomes as plain constants with no behavior.
 */
package com.torvazo.common.chooser;

public enum OperationResult {
    SUCCESS,
    FAILED,
    TIMED_OUT,
    EXCEPTION
}
