/*
 * Creates banner ad views and places them, or a text placeholder, into a container view.
 * loadBanner builds an AdView with a callback, then loadAd empties the container, adds the view
 * and starts a request. If the listener reports a failure, or starting the request throws, the
 * container gets an AdItemView with a message instead. replaceChildren destroys any AdView or
 * NativeAdView it removes, and each call leaves exactly the one new child it adds. Requests add
 * the testDevices ids only while AdConfig.testMode is true.
 */
package com.torvazo.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdView;
import com.torvazo.ads.AdResources.StringRes;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("MissingPermission")
public class AdHelper {

    /**
     * Device ids passed to addTestDevice by buildRequest when testMode is on.
     */
    private static Set<String> testDevices = new HashSet<>();
    private static final String tag = AdHelper.class.getName();

    public static AdView createAdView(Context context, String adUnitId,
            AdSize adSize, final AdLoadCallback callback) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        // onAdLoaded sets the listener's loaded flag, and onAdFailedToLoad reports to the callback
        // only while that flag is false. A failure after an earlier success therefore keeps the
        // current ad instead of swapping in the placeholder.
        adView.setAdListener(new LoggingAdListener() {
            @Override
            public void onAdLoaded() {
                setLoaded(true);
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The superclass call writes the readable failure reason to the log before the
                // callback runs.
                super.onAdFailedToLoad(errorCode);
                if (!isLoaded() && callback != null) {
                    callback.onFailed(errorCode);
                }
            }
        });
        return adView;
    }


    public static void loadAd(ViewGroup parentView, AdView adView) throws AdLoadException {
        // The AdView is attached before the request starts and replaces whatever the container
        // held.
        replaceChildren(parentView, adView);
        try {
            adView.loadAd(buildRequest());
        } catch (Exception e) {
            Log.e(tag, "loadAd failed", e);
            // Any exception from the request is wrapped in one checked type; loadBanner turns it
            // into the placeholder view.
            throw new AdLoadException(e);
        }
    }

    public static void showItem(ViewGroup parentView, AdItemView adItemView) {
        replaceChildren(parentView, adItemView);
    }


    public static void loadBanner(final Context context, final ViewGroup container, String unitId) {
        AdView adView = createAdView(context, unitId, AdSize.SMART_BANNER, new AdHelper.AdLoadCallback() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onFailed(int errorCode) {
                // A network error shows the offline text; every other code shows the not-available
                // text.
                String message = errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ? context.getString(StringRes.internet_offline)
                        : context.getString(StringRes.ad_not_available);

                AdItemView view = new AdItemView(context, context.getString(StringRes.ad_space), message);
                AdHelper.showItem(container, view);
            }
        });

        try {
            loadAd(container, adView);
        } catch (AdLoadException e) {
            AdItemView view = new AdItemView(context, context.getString(StringRes.ad_space), context.getString(StringRes.ad_not_available));
            showItem(container, view);
        }
    }

    // Removes and destroys all current children, then adds the new one.
    private static void replaceChildren(ViewGroup parentView, View newChild) {
        // Walks backwards so removing index i leaves the lower indices unchanged; with 3 children
        // it removes 2, then 1, then 0.
        for (int i = parentView.getChildCount() - 1; i >= 0; i--) {
            View child = parentView.getChildAt(i);
            parentView.removeViewAt(i);
            // A failing destroy is logged and the loop continues, so the new child is still added.
            try {
                if (child instanceof AdView) {
                    ((AdView) child).destroy();
                } else if (child instanceof NativeAdView) {
                    ((NativeAdView) child).destroy();
                }
            } catch (Exception e) {
                Log.e(tag, "destroy failed", e);
            }
        }
        parentView.addView(newChild);
    }


    private static AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (AdConfig.testMode) {
            for (String deviceId : testDevices) {
                builder.addTestDevice(deviceId);
            }
        }

        return builder.build();
    }

    /**
     * Reports the first load outcome; onFailed gets the AdRequest error code and is not called
     * after any load has succeeded.
     */
    public interface AdLoadCallback {
        void onLoaded();

        void onFailed(int errorCode);
    }

}
