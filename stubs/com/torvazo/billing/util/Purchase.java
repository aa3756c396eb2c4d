// Stand-in for the in-app billing helper's Purchase: one owned item (type, product id and the
// developer payload given when it was bought).
package com.torvazo.billing.util;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;

    Purchase(String itemType, String sku, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + sku;
    }
}
