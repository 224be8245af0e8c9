// Stand-in for the Play Billing library (v3), written for this project: only what MyBillingImpl calls.
// A plain store that answers at once: it sells stubs/catalogue.tsv (id, title, description, price
// a line), and its buyer leaves without paying unless a test turns on paidForTests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BillingClient {

    // Off but in tests: the buyer pays.
    public static boolean paidForTests = false;

    private PurchasesUpdatedListener mListener;
    // The purchases that this store recorded, owned until consumed.
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    // The stand-in builds itself.
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        return this;
    }

    // The stand-in store has no pending purchases.
    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * Calls back at once on the caller's thread and never calls onBillingServiceDisconnected,
     * unlike the library, which binds to the Play Store service and answers later.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
        Scanner catalogue = new Scanner(BillingClient.class.getResourceAsStream("/catalogue.tsv"), "UTF-8");
        while (catalogue.hasNextLine()) {
            String[] fields = catalogue.nextLine().split("\t");
            if (params.mSkusList.contains(fields[0])) {
                skuDetailsList.add(new SkuDetails(fields[0], fields[1], fields[2], fields[3]));
            }
        }
        catalogue.close();
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList);
    }

    /**
     * Calls the purchases listener before returning and shows no screen; the library opens the
     * Play purchase screen and reports to the listener afterwards.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.mSkuDetails.getSku();
        if (!paidForTests) {
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else if (findPurchase(sku, null) != null) {
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else {
            Purchase purchase = new Purchase(sku, sku + "-token-" + System.nanoTime());
            mPurchases.add(purchase);
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findPurchase(null, params.mPurchaseToken);
        if (purchase != null) {
            purchase.mAcknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(resultFor(purchase));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = findPurchase(null, params.mPurchaseToken);
        mPurchases.remove(purchase);
        listener.onConsumeResponse(resultFor(purchase), params.mPurchaseToken);
    }

    /**
     * Lists only purchases still held, so a consumed product vanishes; the library's history keeps
     * the latest purchase of each sku even after it is consumed.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<PurchaseHistoryRecord>();
        for (Purchase purchase : mPurchases) {
            records.add(new PurchaseHistoryRecord(purchase.getSku()));
        }
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(mPurchases));
    }

    // The recorded purchase of this sku, or with this token.
    private Purchase findPurchase(String sku, String purchaseToken) {
        for (Purchase purchase : mPurchases) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private BillingResult resultFor(Purchase purchase) {
        return new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }
}
