// Stand-in for the Play Billing library's BillingClient and the store behind it. The store is
// static, since the plug-in builds its own client: its products and the purchases the user owns
// both start empty. putProduct adds a product; putOwnedPurchase is for a test's own call only, as
// the store answers unpaid: a billing flow always ends with the buyer leaving without paying.
// It answers synchronously, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Map<String, Purchase>> owned = new HashMap<>();

    private final PurchasesUpdatedListener listener;

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static void putProduct(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    public static void putOwnedPurchase(String skuType, Purchase purchase) {
        ownedOf(skuType).put(purchase.getPurchaseToken(), purchase);
    }

    private static Map<String, Purchase> ownedOf(String skuType) {
        return owned.computeIfAbsent(skuType, type -> new LinkedHashMap<>());
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(0);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(0, found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(0, new ArrayList<>(ownedOf(skuType).values()));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        if (details == null || !products.containsKey(details.getSku())) {
            return 4; // item unavailable
        }
        this.listener.onPurchasesUpdated(1, null); // user canceled
        return 0;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener responseListener) {
        for (Map<String, Purchase> purchases : owned.values()) {
            if (purchases.remove(purchaseToken) != null) {
                responseListener.onConsumeResponse(0, purchaseToken);
                return;
            }
        }
        responseListener.onConsumeResponse(8, purchaseToken); // item not owned
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds even with no listener set, and launchBillingFlow then fails on the null
         * listener. The real build throws when none is given.
         */
        public BillingClient build() {
            return new BillingClient(this.listener);
        }
    }
}
