/*
 * Converts SkuDetails and Purchase lists into the JSON strings sent to Unity, and caches each
 * SkuDetails it converts so that a purchase can later be started by SKU alone.
 */
package com.mivivia.core.payments.googleplay;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "GoogleIAB_v2";
    /**
     * Keyed by SKU and written only by DetailsJSON; a later entry with the same SKU replaces the
     * earlier one.
     */
    private static Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    public static String DetailsJSON(List<SkuDetails> skuDetailsList) {
        JSONArray jsonArray = new JSONArray();
        for (SkuDetails skuDetail : skuDetailsList) {
            try {
                // Caching happens before parsing, so a SKU is still cached even when its JSON
                // fails to parse and is left out of the array.
                mSkuDetailsMap.put(skuDetail.getSku(), skuDetail);
                // The text of SkuDetails is parsed as JSON once the "SkuDetails: " prefix is
                // removed.
                jsonArray.put(new JSONObject(skuDetail.toString().replace("SkuDetails: ", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Result shape is {"details":[...]}, with one object per item that parsed.
        JSONObject detailsObject = new JSONObject();
        try {
            detailsObject.put("details", jsonArray);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return detailsObject.toString();
    }

    /**
     * Returns null for a SKU that no DetailsJSON call has cached.
     */
    public static SkuDetails getSkuDetails(String sku) {
        return mSkuDetailsMap.get(sku);
    }

    /**
     * subSkus decides the type: any SKU in it is labelled SUBS and everything else INAPP.
     */
    public static String PurchasesJSON(List<Purchase> purchases, HashSet<String> subSkus) {
        // Result shape is {"purchases":[...]}, in the same order as the input list.
        JSONArray jsonArray = new JSONArray();
        for (Purchase purchase : purchases) {
            try {
                jsonArray.put(GetPurchaseJsonObject(purchase, subSkus.contains(purchase.getSku()) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject purchasesObject = new JSONObject();
        try {
            purchasesObject.put("purchases", jsonArray);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return purchasesObject.toString();
    }

    /**
     * skuType is written as purchaseType; purchaseState and developerPayload are always empty
     * strings, and receiptType is always "GooglePlay".
     */
    public static JSONObject GetPurchaseJsonObject(Purchase purchase, String skuType) throws JSONException {
        JSONObject purchaseDetails = new JSONObject();
        try {
            purchaseDetails.put("orderId", purchase.getOrderId());
            // signedData holds the purchase's original JSON, which pairs with the signature stored
            // below.
            purchaseDetails.put("signedData", purchase.getOriginalJson());
            purchaseDetails.put("packageName", purchase.getPackageName());
            purchaseDetails.put("purchaseTime", purchase.getPurchaseTime());
            purchaseDetails.put("purchaseToken", purchase.getPurchaseToken());
            purchaseDetails.put("signature", purchase.getSignature());
            purchaseDetails.put("productId", purchase.getSku());
            purchaseDetails.put("purchaseType", skuType);
            purchaseDetails.put("purchaseState", "");
            purchaseDetails.put("developerPayload", "");
            purchaseDetails.put("receiptType", "GooglePlay");
        } catch (Exception e) {
            Log.e(TAG, "Error parsing the purchase");
        }
        return purchaseDetails;
    }
}
