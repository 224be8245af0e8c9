// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

public class ConsumeParams {

    String mPurchaseToken;

    // The stand-in builds itself.
    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
