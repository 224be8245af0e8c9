// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    /**
     * Built from four catalogue fields, where the library parses SkuDetails from JSON.
     */
    SkuDetails(String sku, String title, String description, String price) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
