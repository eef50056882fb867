/*
 * Wraps a Play Billing BillingClient that the constructor builds and starts connecting at once,
 * with this object registered as the purchases-updated listener. Each billing callback becomes a
 * call on the one BillingListener given at construction. The setup callback stores the response
 * code, which getBillingClientResponseCode reports, and on success checks for in-app items the
 * user already owns. The query, purchase, acknowledge and consume methods hand their request to
 * the client and forward only the outcomes the code checks; none of them reads the stored code
 * first. destroy ends the connection.
 */
package com.syritix.vocabularybuilder.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects a BillingClient for the activity and reports to the listener: the end of the setup, an
 * item already owned at that point, item details, how a purchase flow ended, acknowledged
 * purchases and consumed items.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * The manager calls these from billing callbacks: setup and pre-owned from the connection
     * listener, one onSkuDetailsLoaded per returned item, the three purchase outcomes from
     * onPurchasesUpdated, handlePurchase after a successful acknowledge, and onConsumeFinished
     * after every consume, whatever its result.
     */
    public interface BillingListener {
        void onBillingClientSetupFinished();

        void onSkuDetailsLoaded(SkuDetails skuDetails);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchaseCanceled();

        void onPurchaseDeclined(int declineReason);

        void onPreOwnedItem();

        void handlePurchase(Purchase purchase);

        void onConsumeFinished(String token, int responseCode);
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Starts as SERVICE_DISCONNECTED, so a read before setup finishes reports no connection; it is
     * set from the setup result and reset on a disconnect.
     */
    private int billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, final BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Registering this object as the listener routes the result of every purchase flow to
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClientResponseCode = billingResult.getResponseCode();
                // The listener hears of setup whatever the response code, so it reads
                // getBillingClientResponseCode to learn whether setup worked; the code is stored
                // first so that read already sees it.
                listener.onBillingClientSetupFinished();
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    // queryPurchases answers synchronously and only INAPP purchases are checked;
                    // any non-empty list counts as pre-owned, whatever the items or their states.
                    Purchase.PurchasesResult owned = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (owned.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && !owned.getPurchasesList().isEmpty()) {
                        listener.onPreOwnedItem();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only recorded; nothing here starts a new connection.
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /**
     * itemType is a BillingClient.SkuType value such as INAPP; a failed query calls nothing on the
     * listener.
     */
    public void querySkuDetailsAsync(String itemType, List<String> skuList) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        listener.onSkuDetailsLoaded(skuDetails);
                    }
                }
            }
        });
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        // The outcome of the flow comes later through onPurchasesUpdated, not from this call.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            listener.onPurchasesUpdated(purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onPurchaseCanceled();
        } else {
            listener.onPurchaseDeclined(responseCode);
        }
    }

    /**
     * handlePurchase follows only a successful acknowledge, so the listener learns of the purchase
     * once its token is acknowledged; a failed acknowledge reports nothing.
     */
    public void acknowledgePurchase(final Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.handlePurchase(purchase);
                }
            }
        });
    }

    /**
     * Unlike acknowledge, every consume result reaches the listener with its token and response
     * code, so the listener has to check the code itself.
     */
    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                listener.onConsumeFinished(token, billingResult.getResponseCode());
            }
        });
    }

    public void destroy() {
        // After endConnection the client is not reused, and this class has no way to connect
        // again.
        billingClient.endConnection();
    }
}
