// Play Billing library (v3) stand-in, written for this project: see BillingClient.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
