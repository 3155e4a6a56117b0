/*
 * Plain stand-in for the store's in-app billing service. It neither reads nor checks the key and
 * answers unpaid: nothing is owned and a purchase flow ends without a purchase. Only a test may
 * make it report one (IabHelper.setTestPurchase).
 */
package com.renrivex.antidepression.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON (with "productId") and signature.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Reads only productId, while the billing helper's Purchase also takes an item type and
        // reads the order id, token and more.
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
