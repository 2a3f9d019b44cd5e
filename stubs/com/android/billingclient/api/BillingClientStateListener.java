/*
 * Stand-in for Google Play Billing 2.x (com.android.billingclient.api), which no reachable
 * registry serves: told when the connection to the store is ready or lost.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
