package com.torvazo.btaf.types;

/**
 * Hears a DiscoveryTask; both calls come on the UI thread.
 */
public interface DiscoveryListener {

    /**
     * The next animation frame of the running search (a drawable resource).
     */
    void onProgress(int iconRes);

    /**
     * The search ended: true when its time ran out, false when it was cancelled.
     */
    void onFinished(boolean timerFinished);
}
