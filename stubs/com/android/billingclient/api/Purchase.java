/*
 * Stand-in for Google Play Billing 2.x (com.android.billingclient.api), which no reachable
 * registry serves: a purchase, as the store's JSON receipt.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final JSONObject receipt;

    /**
     * The signature argument is dropped in this stub, while the library's Purchase keeps it and
     * returns it from getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        receipt = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return receipt.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return receipt.optBoolean("acknowledged");
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
