// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    List<String> mSkusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        // The stand-in store sells in-app products alone.
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
