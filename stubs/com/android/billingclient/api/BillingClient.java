// Stand-in for the Google Play Billing library's BillingClient (billing 2.x API): a billing
// service that answers unpaid. Setup succeeds, every asked-for sku has details, a purchase flow
// ends cancelled by the user, and nothing is ever owned, so consuming and acknowledging answer
// item-not-owned. As with the real service, results arrive later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while the real builder keeps it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        final BillingResult result = answer(BillingResponseCode.OK);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result);
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = answer(BillingResponseCode.OK);
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Each detail holds only productId, type and title, with the sku standing in as
                // the title; real details also carry a price and a description.
                skuDetailsList.add(new SkuDetails(new JSONObject().put("productId", sku)
                        .put("type", params.getSkuType()).put("title", sku).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, skuDetailsList);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = answer(BillingResponseCode.USER_CANCELED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result, null);
            }
        });
        return answer(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(answer(BillingResponseCode.OK), new ArrayList<Purchase>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = answer(BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = answer(BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    /** The given answer while connected; once the connection has ended, service-disconnected. */
    private BillingResult answer(int responseCode) {
        return new BillingResult(connected ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
