// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {

    private final String mSku;

    /**
     * Holds only a sku; the library's record also has token, time and signature.
     */
    PurchaseHistoryRecord(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
