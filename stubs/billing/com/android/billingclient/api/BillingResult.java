// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

public class BillingResult {

    private final int mResponseCode;

    /**
     * Holds only a code; the library's result also carries a debug message.
     */
    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
