// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String mSku;
    private final String mPurchaseToken;
    boolean mAcknowledged = false;

    Purchase(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Always PURCHASED here; the library can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * Has only three fields, far fewer than the library's purchase JSON.
     */
    public String getOriginalJson() {
        return "{\"productId\":\"" + mSku + "\",\"purchaseToken\":\"" + mPurchaseToken
                + "\",\"acknowledged\":" + mAcknowledged + "}";
    }

    // No key is made and nothing is signed.
    public String getSignature() {
        return "";
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {

        private final List<Purchase> mPurchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            mPurchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
