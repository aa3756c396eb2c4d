// Stand-in for the in-app billing helper (IabHelper): a store that answers "unpaid". Setup succeeds,
// the inventory owns nothing and every purchase flow ends cancelled with no purchase. Results
// arrive on the main looper. Only a test may record an owned item (recordOwnedItemForTest).
package com.torvazo.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** Items a test recorded as owned, by product id; app code never adds to it. */
    private static final Map<String, Purchase> ownedForTest = new LinkedHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, byte[] publicKey) {
    }

    /**
     * For tests only: makes the inventory report sku as an owned in-app item (with an empty
     * developer payload) until it is consumed.
     */
    public static void recordOwnedItemForTest(String sku) {
        synchronized (ownedForTest) {
            ownedForTest.put(sku, new Purchase(ITEM_TYPE_INAPP, sku, ""));
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                synchronized (ownedForTest) {
                    for (Purchase purchase : ownedForTest.values()) {
                        inventory.addPurchase(purchase);
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled: no store is available."), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        synchronized (ownedForTest) {
            ownedForTest.remove(purchase.getSku());
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    /** No purchase flow ever starts an activity here, so no activity result is billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void post(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }
}
