// Stand-in for Google Mobile Ads' InterstitialAd: never loads; loadAd makes its listener hear
// onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main looper, and show does nothing. It counts the
// requests made (requestCountForTest) so a test can see that one was made.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private static int requestCount;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** For tests only: interstitial requests made in this process so far. */
    public static int requestCountForTest() {
        return requestCount;
    }

    public void loadAd(AdRequest request) {
        requestCount++;
        loading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
    }
}
