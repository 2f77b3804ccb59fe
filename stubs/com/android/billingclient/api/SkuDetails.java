// Stand-in for the Play Billing library's SkuDetails: a product's details, built from their JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final JSONObject parsed;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.parsed = new JSONObject(json);
    }

    public String getSku() {
        return this.parsed.optString("productId");
    }

    public String getType() {
        return this.parsed.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + this.json;
    }
}
