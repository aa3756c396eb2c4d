package com.torvazo.btaf.config;

/**
 * The two ways the download screen looks for senders.
 * CORE connects on its own to each supported device in reach, one after another, to ask it for a
 * download; a device tried once is blocked until the next run. LOOPER lists the devices found so
 * the user picks one, and tells the user when a connection fails.
 */
public enum DiscoveryType {
    /**
     * 20 and 21 tell the activity result which type asked to turn Bluetooth on. They must differ
     * from each other and from the activity's other request codes.
     */
    CORE(20, true, false),
    LOOPER(21, false, true);

    private final int requestCode;
    private final boolean tracksBlocked;
    private final boolean notifiesErrors;

    DiscoveryType(int requestCode, boolean tracksBlocked, boolean notifiesErrors) {
        this.requestCode = requestCode;
        this.tracksBlocked = tracksBlocked;
        this.notifiesErrors = notifiesErrors;
    }

    /**
     * Only CORE tracks blocked devices, and only LOOPER notifies errors.
     */
    public boolean isCore() {
        return this == CORE;
    }

    public boolean isLooper() {
        return this == LOOPER;
    }

    /**
     * The request code of the "turn Bluetooth on" request made for this type.
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Whether devices already tried are blocked (and the block list cleared at each start).
     */
    public boolean tracksBlocked() {
        return tracksBlocked;
    }

    /**
     * Whether a failed connection is reported to the user.
     */
    public boolean notifiesErrors() {
        return notifiesErrors;
    }
}
