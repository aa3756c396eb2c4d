/*
 * Outcomes of BillingController.launchPurchase: setup not done, busy, or purchase started.
 */
package com.torvazo.billing;

public enum  OperationResult {
    UNAVAILABLE_OPERATION, ANOTHER_OPERATION_ON, PURCHASE_ON
}
