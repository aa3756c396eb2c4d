/*
 * AdListener that writes a debug log line for each ad event and carries a loaded flag for
 * subclasses. AdHelper's listener sets the flag in onAdLoaded and reads it in onAdFailedToLoad to
 * decide whether to report a failure.
 */
package com.torvazo.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.Locale;

/**
 * @see com.google.android.gms.ads.AdListener
 */
public class LoggingAdListener extends AdListener {

    private static final String tag = LoggingAdListener.class.getName();

    /**
     * This class never sets it itself, so it stays false until setLoaded is called.
     */
    private boolean loaded;

    @Override
    public void onAdLoaded() {
        Log.d(tag, "onAdLoaded()");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Codes outside the four cases leave the reason empty, so the log line reads
        // onAdFailedToLoad().
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        // Formatting with Locale.US keeps the text the same on every device locale.
        Log.d(tag, String.format(Locale.US, "onAdFailedToLoad(%s)", errorReason));
    }

    @Override
    public void onAdOpened() {
        Log.d(tag, "onAdOpened()");
    }

    @Override
    public void onAdClosed() {
        Log.d(tag, "onAdClosed()");
    }

    @Override
    public void onAdLeftApplication() {
        Log.d(tag, "onAdLeftApplication()");
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
