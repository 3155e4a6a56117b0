/*
 * Plain stand-in for the store's in-app billing service. It neither reads nor checks the key and
 * answers unpaid: nothing is owned and a purchase flow ends without a purchase. Only a test may
 * make it report one (IabHelper.setTestPurchase).
 */
package com.renrivex.antidepression.util.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static Purchase sTestPurchase;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the purchase the next purchase flow of its sku reports.
     */
    public static void setTestPurchase(Purchase purchase) {
        sTestPurchase = purchase;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Reports success at once on the caller's thread, while the billing helper first binds the
        // store's billing service and answers only once it is bound.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, Inventory inventory) {
        Purchase purchase = sTestPurchase;
        if (purchase != null && purchase.getSku().equals(sku)) {
            sTestPurchase = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not available: " + sku + " was not bought"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, while the billing helper returns true for its own request code after
        // reading the purchase from the result intent.
        return false;
    }

    public void dispose() {
    }
}
