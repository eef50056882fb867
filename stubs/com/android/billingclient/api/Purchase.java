// Stand-in for the Google Play Billing library's Purchase: a purchase read from its JSON. The
// billing stand-in never hands one out; only test code builds one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase {
    private final String originalJson;
    private final JSONObject parsedJson;

    /**
     * The signature is dropped here; the real Purchase keeps it and returns it from getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", true);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchaseList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
            this.billingResult = billingResult;
            this.purchaseList = purchaseList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
