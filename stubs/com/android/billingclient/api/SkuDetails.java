/*
 * Stand-in for Google Play Billing 2.x (com.android.billingclient.api), which no reachable
 * registry serves: a product the store offers, from its JSON description.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject details;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        details = new JSONObject(jsonSkuDetails);
    }

    public String getTitle() {
        return details.optString("title");
    }

    public String getPrice() {
        return details.optString("price");
    }

    public String getFreeTrialPeriod() {
        return details.optString("freeTrialPeriod");
    }
}
