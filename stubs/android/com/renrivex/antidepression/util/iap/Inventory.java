/*
 * Plain stand-in for the store's in-app billing service. It neither reads nor checks the key and
 * answers unpaid: nothing is owned and a purchase flow ends without a purchase. Only a test may
 * make it report one (IabHelper.setTestPurchase).
 */
package com.renrivex.antidepression.util.iap;

import java.util.HashMap;

/**
 * The store's details of the app's items; the stand-in store has none.
 */
public class Inventory {

    /**
     * Never filled, so no sku has details here, while the store's query fills the billing helper's
     * Inventory.
     */
    private final HashMap<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    public boolean hasDetails(String sku) {
        return mSkuDetails.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
