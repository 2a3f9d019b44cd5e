/*
 * Stand-in for Google Play Billing 2.x (com.android.billingclient.api), which no reachable
 * registry serves: the client of the store. There is no Play Store here:
 * the client built by newBuilder connects, offers the bgvc_month subscription with its title and
 * price, owns no purchase, and a purchase flow cannot complete (it ends as BILLING_UNAVAILABLE).
 * Answers arrive on the main thread, as the store's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Checks nothing; Play Billing 2.x's build() throws IllegalArgumentException without a
         * context, a listener or a call to enablePendingPurchases.
         */
        public BillingClient build() {
            return new StoreStandIn(listener);
        }
    }

    /** The store of this machine: it sells nothing and nobody has bought anything. */
    private static final class StoreStandIn extends BillingClient {
        private static final String[][] OFFER = {{"bgvc_month", "大單進出 月訂閱", "NT$150", "P7D"}};
        private final PurchasesUpdatedListener listener;
        private final Handler main = new Handler(Looper.getMainLooper());

        StoreStandIn(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(final BillingClientStateListener stateListener) {
            // The answer is always OK, and onBillingServiceDisconnected is never called, unlike
            // the real client, which can report a failure and can later disconnect.
            main.post(new Runnable() {
                public void run() {
                    stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
                }
            });
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            // The list is always empty, unlike the real call, which returns the user's cached
            // purchases of that type.
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
            final List<SkuDetails> found = new ArrayList<SkuDetails>();
            for (String[] offer : OFFER) {
                if (params.skusList.contains(offer[0])) {
                    try {
                        found.add(new SkuDetails(new JSONObject().put("productId", offer[0]).put("title", offer[1])
                                .put("price", offer[2]).put("freeTrialPeriod", offer[3]).toString()));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            main.post(new Runnable() {
                public void run() {
                    detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
                }
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            final BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "此裝置無法購買");
            main.post(new Runnable() {
                public void run() {
                    listener.onPurchasesUpdated(result, null);
                }
            });
            return result;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
            // The answer is always OK and the token is never checked; the real call can fail for a
            // purchase the user does not own.
            main.post(new Runnable() {
                public void run() {
                    ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                }
            });
        }
    }
}
