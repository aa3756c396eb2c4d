package com.torvazo.btaf.types;

/**
 * The state of the download search shown in the download screen's status row.
 */
public enum SearchState {
    RUNNING,
    CONNECTING,
    CANCELING,
    CANCELLED,
    COMPLETED;

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isConnecting() {
        return this == CONNECTING;
    }

    /**
     * A state in passing that the search button must wait out: a cancel under way. While running
     * or connecting the button stays usable, to cancel.
     */
    public boolean isBusy() {
        // CANCELLED and COMPLETED are not busy either. Only CANCELING is.
        return this == CANCELING;
    }
}
