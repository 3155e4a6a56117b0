/*
 * Plain stand-in for the store's in-app billing service. It neither reads nor checks the key and
 * answers unpaid: nothing is owned and a purchase flow ends without a purchase. Only a test may
 * make it report one (IabHelper.setTestPurchase).
 */
package com.renrivex.antidepression.util.iap;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Kept as given, while the billing helper's IabResult appends the response's description
        // to the message.
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
