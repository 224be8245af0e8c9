// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

public class BillingFlowParams {

    SkuDetails mSkuDetails;

    // The stand-in builds itself.
    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}
