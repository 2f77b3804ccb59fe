// Stand-in for the Play Billing library's Purchase: a purchase, built from its JSON and signature.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.parsed = new JSONObject(json);
    }

    public String getOrderId() {
        return this.parsed.optString("orderId");
    }

    public String getOriginalJson() {
        return this.json;
    }

    public String getPackageName() {
        return this.parsed.optString("packageName");
    }

    public long getPurchaseTime() {
        return this.parsed.optLong("purchaseTime");
    }

    /**
     * Reads only "purchaseToken"; Play Billing's Purchase reads a "token" key first and falls back
     * to this one.
     */
    public String getPurchaseToken() {
        return this.parsed.optString("purchaseToken");
    }

    public String getSignature() {
        return this.signature;
    }

    public String getSku() {
        return this.parsed.optString("productId");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + this.json;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return this.responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return this.purchasesList;
        }
    }
}
