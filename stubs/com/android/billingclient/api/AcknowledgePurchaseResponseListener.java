/*
 * Stand-in for Google Play Billing 2.x (com.android.billingclient.api), which no reachable
 * registry serves: told the outcome of acknowledging a purchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
