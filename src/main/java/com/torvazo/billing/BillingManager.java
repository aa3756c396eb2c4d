/*
 * Runs setup, inventory queries, purchases and consumes through IabHelper and forwards each result
 * to a Listener as a success flag. Each request method first sets a WAIT state. The matching
 * IabHelper callback sets the state back to NONE before calling the listener, so isBusy tells
 * whether a reply is pending. Requests and the inventory, purchase and consume callbacks are gated
 * on isSetupDone, which needs a successful setup and a helper not yet disposed. After dispose
 * those callbacks are dropped and the state is left unchanged.
 */
package com.torvazo.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torvazo.billing.util.IabHelper;
import com.torvazo.billing.util.IabResult;
import com.torvazo.billing.util.Inventory;
import com.torvazo.billing.util.Purchase;

import java.util.List;

/**
 * Wraps the in-app billing helper and tracks which operation is in progress.
 */
public class BillingManager
        implements IabHelper.OnConsumeFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {

    private static final String tag = BillingManager.class.getName();

    private Listener listener;

    private Activity activity;

    private IabHelper helper;

    /**
     * Written only by the setup callback, from that result's success.
     */
    private boolean setupDone;

    /**
     * Which asynchronous request is waiting for its callback; NONE when idle.
     */
    private State state = State.NONE;

    public BillingManager(Activity activity, byte[] publicKey, Listener listener) {
        this.activity = activity;
        this.listener = listener;

        Log.d(tag, "Creating IAB helper.");
        helper = new IabHelper(activity, publicKey);
    }


    /**
     * Called when the inventory query finished.
     *
     * @param result    status of the operation
     * @param inventory current user's inventory
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.d(tag, "Query inventory finished.");
        if (isSetupDone()) {
            boolean success = result.isSuccess();
            if (success) {
                Log.d(tag, "Query inventory was successful.");
            } else {
                Log.e(tag, "Failed to query inventory: " + result);
            }

            // The state is reset before the listener runs, so isBusy is already false if the
            // listener starts another request.
            setState(State.NONE);
            listener.onInventoryQueried(inventory, success);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        Log.d(tag, "Purchase finished: " + result + ", purchase: " + info);

        if (isSetupDone()) {
            boolean success = result.isSuccess();
            if (success) {
                Log.d(tag, "Purchase successful.");
            } else {
                Log.e(tag, "Error purchasing: " + result);
            }

            setState(State.NONE);
            listener.onPurchased(info, success);
        }
    }

    @Override
    public void onConsumeFinished(Purchase info, IabResult result) {
        Log.d(tag, "Consumption finished. Purchase: " + info + ", result: " + result);
        if (isSetupDone()) {
            boolean success = result.isSuccess();
            if (success) {
                Log.d(tag, "Consumption successful.");
            } else {
                Log.e(tag, "Error while consuming: " + result);
            }

            setState(State.NONE);
            listener.onConsumed(info, success);
        }
    }

    public void startSetup() {
        // After dispose the helper is null and this does nothing, leaving the state as it was.
        if (helper != null) {
            Log.d(tag, "Starting setup.");
            // WAIT_SETUP lets isWaitingSetup keep BillingController from starting a second setup.
            setState(State.WAIT_SETUP);
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(tag, "Setup finished.");
                    // The flag is stored before the listener runs, so the listener can call
                    // queryInventory, which checks isSetupDone.
                    setupDone = result.isSuccess();
                    if (setupDone) {
                        Log.d(tag, "Setup successful. Querying inventory.");
                    } else {
                        Log.e(tag, "Problem setting up in-app billing: " + result);
                    }

                    setState(State.NONE);
                    listener.onSetupFinished(setupDone);
                }
            });
        }
    }

    public void queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        if (isSetupDone()) {
            setState(State.WAIT_INVENTORY);
            // Passing this routes the reply to onQueryInventoryFinished, which resets the state.
            helper.queryInventoryAsync(querySkuDetails, moreSkus, this);
        }
    }

    public void launchPurchaseFlow(final String productId, int requestCode, String payload) {
        if (isSetupDone()) {
            // The state stays WAIT_PURCHASE, keeping isBusy true, until onIabPurchaseFinished
            // runs.
            setState(State.WAIT_PURCHASE);
            helper.launchPurchaseFlow(activity, productId, requestCode, this, payload);
        }
    }

    public void consume(Purchase purchaseInfo) {
        if (isSetupDone()) {
            setState(State.WAIT_CONSUMPTION);
            // consumeAsync reports back through onConsumeFinished with this manager as the
            // listener.
            helper.consumeAsync(purchaseInfo, this);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (isSetupDone()) {
            // Pass on the activity result to the helper for handling
            return helper.handleActivityResult(requestCode, resultCode, data);
        }
        // Before setup, or after dispose, the result is not claimed.
        return false;
    }


    public void dispose() {
        if (helper != null) {
            helper.dispose();
            // Nulling the helper makes isSetupDone false from now on, which stops the gated
            // requests and callbacks; a second dispose does nothing.
            helper = null;
        }
    }


    public boolean isSetupDone() {
        return helper != null && setupDone;
    }


    /**
     * Any WAIT value counts, including WAIT_SETUP.
     */
    public boolean isBusy() {
        return state != State.NONE;
    }

    public boolean isWaitingSetup() {
        return state == State.WAIT_SETUP;
    }

    private void setState(State state) {
        this.state = state;
    }

    /**
     * Valid states.
     */
    public static enum State {
        /**
         * Each WAIT value belongs to one request method, and that request's callback returns the
         * state to NONE.
         */
        NONE,
        WAIT_SETUP,
        WAIT_INVENTORY,
        WAIT_CONSUMPTION,
        WAIT_PURCHASE
    }


    /**
     * Receives each outcome as a success flag, together with the inventory or purchase object
     * exactly as the helper supplied it.
     */
    public static interface Listener {

        void onSetupFinished(boolean success);

        void onInventoryQueried(Inventory inventory, boolean success);

        void onPurchased(Purchase purchase, boolean success);

        void onConsumed(Purchase purchase, boolean success);
    }
}
