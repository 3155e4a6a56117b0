/*
 * Plain stand-in for the store's in-app billing service. It neither reads nor checks the key and
 * answers unpaid: nothing is owned and a purchase flow ends without a purchase. Only a test may
 * make it report one (IabHelper.setTestPurchase).
 */
package com.renrivex.antidepression.util.iap;

public class SkuDetails {

    private final String mTitle;
    private final String mDescription;

    /**
     * Takes the texts directly, while the billing helper's SkuDetails parses them, with price and
     * type, from the store's JSON.
     */
    public SkuDetails(String title, String description) {
        mTitle = title;
        mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
