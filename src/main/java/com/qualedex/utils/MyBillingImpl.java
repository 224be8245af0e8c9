/*
 * Wraps the Play Billing client for a native layer. It connects once at construction, fetches
 * in-app product details into a shared cache, launches purchases from that cache, and restores
 * owned items. Every outcome goes through UtilActivity's static send methods as two integers plus
 * a string: the first integer groups replies (0 purchase, 1 restore, 2 product data) and the
 * second is the result. Each entry point checks the connection flag first; when it is false, the
 * method reports failure at once and calls initialize(), so the caller must retry. Purchases
 * arrive in onPurchasesUpdated and must pass state and signature checks before they are
 * acknowledged or consumed.
 */
package com.qualedex.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as the purchases listener in the constructor, so onPurchasesUpdated receives the
 * outcome of every launchBillingFlow call.
 */
public class MyBillingImpl implements PurchasesUpdatedListener {

    /**
     * Static, so every instance shares it. It is cleared and refilled on each product-details
     * response, and launchPurchaseFlow reads only from it, so an id must appear in the latest
     * successful getProductDetails reply before it can be bought.
     */
    private static HashMap<String, SkuDetails> _inAppItemSkus = new HashMap<String, SkuDetails>();
    private UtilActivity mActivity;

    /**
     * Base64 of an X.509-encoded RSA public key; when it is null or empty, isSignatureValid
     * rejects every purchase.
     */
    private String mSignatureBase64 = null;
    private BillingClient mBillingClient;
    /**
     * Written only by the connection callbacks. It stays false until onBillingSetupFinished
     * reports OK, so requests made right after construction fail and start another connection
     * attempt.
     */
    private boolean mBillingConnected = false;

    MyBillingImpl(UtilActivity activity, String base64) {
        mActivity = activity;
        mSignatureBase64 = base64;
        // enablePendingPurchases lets pending purchases reach onPurchasesUpdated; handlePurchase
        // then reports them as failures because their state is not PURCHASED.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        logDebug("Billing Library created.");
        initialize();
    }

    private void initialize() {
        // startConnection returns at once and the flag is set later in the callback; a non-OK
        // setup result leaves the flag unchanged.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                logDebug("onBillingSetupFinished billingResult: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    mBillingConnected = true;
                    logDebug("Billing Library connected.");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; the next getProductDetails, queryPurchaseHistoryAsync
                // or launchPurchaseFlow call sees false, reports failure and calls initialize().
                mBillingConnected = false;
                logDebug("Billing Library disconnected.");
                // The connection is restarted on the next request.
            }
        });
        logDebug("Billing Library startConnection...");
    }

    /**
     * Handle a callback that indicates an update to the list of purchases.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        logDebug("onPurchaseUpdate billingResult: " + billingResult.getResponseCode());

        // Each purchase in the list is handled separately, so the native side may get one reply
        // per SKU. The other codes map to fixed replies: cancel gives 2, already owned gives 102,
        // and anything else, including OK with a null list, gives 1.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 2, "");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 102, "");
        } else
        {
            logDebug("ERROR onPurchasesUpdated: Failed Purchase.");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, "");
        }
    }

    // Sends the native side a flat list of (id, title, description, price) for each product.
    void getProductDetails(ArrayList<String> productIds) {
        // A disconnected client answers with an empty failure array and does not queue the
        // request.
        if (!mBillingConnected) {
            logDebug("ERROR getProductDetails: BillingClient disconnected. Re-initialize.");
            UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 1, new ArrayList().toArray());
            initialize();
        } else if (mActivity != null) {
            // An empty id list, or a null activity, sends no reply at all, so the native side gets
            // nothing back for that request.
            if (productIds.size() > 0) {
                logDebug("Querying Products details");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(productIds).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        ArrayList myArray = new ArrayList();
                        // The cache is cleared before the null check, so a failed query also
                        // empties it and blocks later purchases until a query succeeds.
                        _inAppItemSkus.clear();
                        if (skuDetailsList == null || skuDetailsList.size() == 0) {
                            logDebug("ERROR getProductDetails: 0 DETAILS FOUND.");
                            UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 1, myArray.toArray());
                            return;
                        } else {
                            // Results are flattened to four strings per product, in the order id,
                            // title, description, price; two products, for example, yield an
                            // eight-element array.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                logDebug("ADDING ELEMENT " + skuDetails.getSku() + " TO MYARRAY.");
                                String sku = skuDetails.getSku();
                                String title = skuDetails.getTitle();
                                String description = skuDetails.getDescription();
                                String price = skuDetails.getPrice();
                                myArray.add(sku);
                                myArray.add(title);
                                myArray.add(description);
                                myArray.add(price);
                                // Trimming at the first parenthesis changes only the local used in
                                // the log line below; the array already holds the full title.
                                if (title.contains("(")) {
                                    title = title.substring(0, title.indexOf("("));
                                }
                                _inAppItemSkus.put(sku, skuDetails);
                                logDebug("Sku: " + sku + " - Title = " + title + " - Description = " + Html.fromHtml(description).toString());
                            }
                            logDebug("MYARRAY SIZE: " + myArray.size());
                            UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 0, myArray.toArray());
                        }
                    }
                });
            }
        }
    }

    /**
     * Restore runs in two stages: the history query, then queryPurchases, whose replies carry the
     * result; the history records themselves are only logged.
     */
    void queryPurchaseHistoryAsync() {
        if (!mBillingConnected) {
            logDebug("ERROR queryPurchaseHistoryAsync: BillingClient disconnected. Re-initialize.");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 1, "");
            initialize();
        } else {
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                    // A null list stops here before queryPurchases, so no owned items are
                    // reported; when the list is present, the response code is not otherwise
                    // checked.
                    if (purchaseHistoryRecordList == null) {
                        logDebug("ERROR onPurchaseHistoryResponse: Null List");
                        UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 1, "");
                        return;
                    }
                    logDebug("purchaseHistoryRecordList Size: " + purchaseHistoryRecordList.size());
                    for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                        logDebug("Purchase History: " + record.getSku() + ", " + record.toString());
                    }
                    queryPurchases();
                }
            });
        }
    }

    private void queryPurchases() {
        // This is the synchronous call, returning the in-app purchases the client currently holds.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getPurchasesList() == null) {
            logDebug("ERROR queryPurchases: Null List");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 1, "");
            return;
        }
        int itemsFound = 0;
        // Each purchase is reported with code 200 and its SKU whatever its state. One closing
        // reply follows: 0 if at least one purchase was found, 1 if none, so an empty list reads
        // as failure.
        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            logDebug("Purchase: " + purchase.getSku() + ", State: " + purchase.getPurchaseState() + ", " + purchase.toString());
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 200, purchase.getSku());
            itemsFound++;
        }
        logDebug("queryPurchases item found: " + itemsFound);
        if (itemsFound > 0) {
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 0, "");
        } else {
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 1, "");
        }
    }

    // Response is processed in onPurchasesUpdated()
    void launchPurchaseFlow(String productId) {
        if (!mBillingConnected) {
            logDebug("ERROR launchPurchaseFlow: BillingClient disconnected. Re-initialize.");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, "");
            initialize();
        } else {
            // Only SkuDetails cached by getProductDetails can start a flow; an unknown id fails at
            // once without a new query.
            SkuDetails skuDetails = _inAppItemSkus.get(productId);
            if (skuDetails == null) {
                logDebug("ERROR launchPurchaseFlow: Sku not found");
                UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, "");
                return;
            }
            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The returned result is only logged; the native reply for a launched flow comes later
            // from onPurchasesUpdated.
            BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            logDebug("Purchase responseCode: " + billingResult.getResponseCode());
        }
    }

    void verifyPurchase(Purchase purchase) {}

    private boolean isSignatureValid(Purchase purchase) {
        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();
        // A missing key, signature or JSON returns false without attempting verification.
        if (mSignatureBase64 == null || mSignatureBase64.isEmpty()
                || signature == null || signature.isEmpty() || signedData == null) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call. Malformed Base64 raises
            // IllegalArgumentException and a bad key raises GeneralSecurityException; both are
            // caught below and treated as an invalid signature.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact original JSON bytes, so the string is used exactly as
            // returned, encoded as UTF-8.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logError("Signature verification failed: " + e.getMessage());
            return false;
        }
    }

    private void handlePurchase(Purchase purchase) {
        // State is checked before the signature, so pending purchases fail here and the reply
        // carries their SKU.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            logDebug("ERROR handlePurchase: Invalid Purchase State");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, purchase.getSku());
            return;
        }
        if (!isSignatureValid(purchase)) {
            logDebug("ERROR handlePurchase: Invalid Purchase Signature");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, purchase.getSku());
            return;
        }
        // The two checks are independent: a SKU that both methods accept is both acknowledged and
        // consumed, and one that neither accepts gets no reply after passing verification.
        if (mActivity.isNotConsumable(purchase.getSku())) {
            acknowledgePurchase(purchase);
        }
        if (mActivity.isConsumable(purchase.getSku())) {
            consumePurchase(purchase);
        }
    }

    // For Non-Consumables.
    private void acknowledgePurchase(Purchase purchase) {
        // Acknowledgement needs only the purchase token; the SKU in the reply comes from the
        // captured purchase object.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                // The reply is 0 with the SKU on OK and 1 with the SKU otherwise, so the native
                // side learns which item finished.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logDebug("ERROR onAcknowledgePurchaseResponse: Invalid BillingResponseCode");
                    UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, purchase.getSku());
                } else {
                    UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 0, purchase.getSku());
                    logDebug("Acknowledge Purchase: " + purchase.getSku());
                }
            }
        };
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    // For Consumables.
    private void consumePurchase(Purchase purchase) {
        // Consuming by token lets the same SKU be bought again; the returned outToken is ignored,
        // and the captured purchase supplies the SKU.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logDebug("ERROR onConsumeResponse: Invalid BillingResponseCode");
                    UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, purchase.getSku());
                } else {
                    UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 0, purchase.getSku());
                    logDebug("Consume Purchase: " + purchase.getSku());
                }
            }
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }

    /////////// UTILITY //////////

    private String mDebugTag = "BLv3";

    /**
     * The error and warning helpers add a prefix to the message; debug messages go out without
     * one, and all three use the same tag.
     */
    private void logError(String message) {
        Log.e(mDebugTag, "Billing Library error: " + message);
    }

    private void logDebug(String message) {
        Log.d(mDebugTag, message);
    }

    private void logWarn(String message) {
        Log.w(mDebugTag, "Billing Library warning: " + message);
    }

}
