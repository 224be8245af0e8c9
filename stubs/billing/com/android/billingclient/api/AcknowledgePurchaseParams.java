// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    String mPurchaseToken;

    // The stand-in builds itself.
    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}
