/*
 * Drives in-app purchases on top of BillingManager and checks each purchase's developer payload.
 * initialize starts setup. When setup succeeds, an inventory query follows: owned inapp items are
 * reported through onPurchaseValidated, and subs items are consumed. launchPurchase is accepted
 * only after setup and while nothing else is pending; it records a random payload for the product
 * before starting the flow. onPurchased and onConsumed compare the returned payload against that
 * record. Setup starts only from initialize, which stores the listener first, so the callbacks
 * find it set.
 */
package com.torvazo.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torvazo.billing.util.Inventory;
import com.torvazo.billing.util.Purchase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class BillingController implements BillingManager.Listener {

    private static final String tag = BillingController.class.getName();
    private Listener listener;
    /**
     * Payload generated per product at launch and held only in memory. A new launch for the same
     * product overwrites it, so restored purchases are checked through listener.loadPayload
     * instead.
     */
    private final Map<String, String> purchasePayloads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Activity activity;
    private BillingManager manager;

    public BillingController(Activity activity, byte[] publicKey) {
        this.activity = activity;
        manager = new BillingManager(activity, publicKey, this);
    }

    public void initialize(BillingController.Listener listener) {
        this.listener = listener;
        // Skips setup when it is already done or pending, so a repeat call only replaces the
        // listener.
        if (!manager.isSetupDone() && !manager.isWaitingSetup()) {
            manager.startSetup();
        }
    }

    /**
     * @return the outcome of the purchase request
     */
    public com.torvazo.billing.OperationResult launchPurchase(String productId, int actionId) {
        com.torvazo.billing.OperationResult operationResult = null;
        if (manager.isSetupDone()) {
            // isBusy is true while setup, an inventory query, a consume or a purchase awaits its
            // callback.
            if (manager.isBusy()) {
                operationResult = com.torvazo.billing.OperationResult.ANOTHER_OPERATION_ON;
            } else {
                String payload = generatePayload();
                // Stored before the flow starts so that onPurchased can match the payload that
                // comes back.
                purchasePayloads.put(productId, payload);
                manager.launchPurchaseFlow(productId, actionId, payload);
                operationResult = com.torvazo.billing.OperationResult.PURCHASE_ON;
            }
        } else {
            operationResult = com.torvazo.billing.OperationResult.UNAVAILABLE_OPERATION;
        }
        return operationResult;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before setup completes this returns false without passing the result on.
        return manager.isSetupDone() && manager.handleActivityResult(requestCode, resultCode, data);
    }

    public void dispose() {
        manager.dispose();
    }

    public String generatePayload() {
        // 130 random bits written in base 32 give at most 26 digits (130 / 5); leading zeros are
        // dropped, so shorter strings can occur.
        return new BigInteger(130, random).toString(32);
    }

    public static interface Listener {

        void onSetupFailed();

        void storePayload(String productId, String payload);

        String loadPayload(String productId);

        void onPurchaseCompleted(Purchase purchase);

        void onPurchaseValidated(Purchase purchase, boolean valid);
    }

    @Override
    public void onSetupFinished(boolean success) {
        if (success) {
            // After a successful setup comes an inventory query with SKU details and no extra
            // SKUs.
            manager.queryInventory(true, null);
        } else  {
            listener.onSetupFailed();
        }
    }

    @Override
    public void onInventoryQueried(Inventory inventory, boolean success) {
        if (success) {
            for (String sku : inventory.getAllOwnedSkus()) {
                Purchase purchase = inventory.getPurchase(sku);
                // Owned inapp items are checked against the stored payload; subs items are
                // consumed, and their outcome arrives in onConsumed.
                if (purchase.getItemType().equals("inapp")) {
                    listener.onPurchaseValidated(purchase, validatePurchase(purchase));
                } else if (purchase.getItemType().equals("subs")) {
                    manager.consume(purchase);
                } else {
                    Log.e(tag, "Unk. purchase item type: " + purchase.getItemType());
                }
            }
        } else {
            listener.onSetupFailed();
        }
    }

    @Override
    public void onPurchased(Purchase purchase, boolean success) {
        if (success) {
            // A payload that does not match this session's record, including one for a product not
            // launched here, is only logged and the listener hears nothing.
            if (isPayloadValid(purchase)) {
                // The payload is saved before the item type is checked, so later inventory queries
                // can validate it through loadPayload.
                listener.storePayload(purchase.getSku(), purchase.getDeveloperPayload());
                if (purchase.getItemType().equals("inapp")) {
                    listener.onPurchaseCompleted(purchase);
                } else if (purchase.getItemType().equals("subs")) {
                    manager.consume(purchase);
                } else {
                    Log.e(tag, "Unk. purchase item type: " + purchase.getItemType());
                }
            } else {
                Log.e(tag, "Error purchasing. Authenticity verification failed!");
            }
        }
    }

    @Override
    public void onConsumed(Purchase purchase, boolean success) {
        if (success) {
            // A consumed purchase whose payload matches this session's record counts as completed.
            // Otherwise, as for consumes started by the inventory query, it goes through
            // stored-payload validation.
            if (isPayloadValid(purchase)) {
                listener.onPurchaseCompleted(purchase);
            } else {
                listener.onPurchaseValidated(purchase, validatePurchase(purchase));
            }
        }
    }



    private boolean isPayloadValid(Purchase purchase) {
        // The map returns null for a product not launched in this session, and equals(null) is
        // false.
        return purchase.getDeveloperPayload().equals(purchasePayloads.get(purchase.getSku()));
    }


    private boolean validatePurchase(Purchase purchase) {
        String devPayload = purchase.getDeveloperPayload();
        String storedPayload = listener.loadPayload(purchase.getSku());
        boolean valid;
        // With a stored payload, validity needs an exact match; stored abc and returned abd gives
        // false.
        if (storedPayload != null) {
            valid = devPayload.equals(storedPayload);
        } else {
            // valid if not stored yet
            valid = true;
            // The first payload seen for a product is persisted, and later checks compare against
            // it.
            listener.storePayload(purchase.getSku(), purchase.getDeveloperPayload());
        }
        return valid;
    }

}
