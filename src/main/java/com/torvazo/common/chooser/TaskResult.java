/*
 * Task outcomes where both FAILED variants count as failure; SUCCESS and CANCELED do not.
 */
package com.torvazo.common.chooser;

public enum TaskResult {
    SUCCESS,
    CANCELED,
    FAILED,
    FAILED_ALLOWS_RETRY;

    public boolean isFailure() {
        return this == FAILED || this == FAILED_ALLOWS_RETRY;
    }
}
