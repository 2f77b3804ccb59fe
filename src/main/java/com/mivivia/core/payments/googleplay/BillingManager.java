/*
 * Singleton that connects Unity to Google Play Billing: init builds a BillingClient and connects,
 * and each later request goes through executeServiceRequest, which runs it at once when connected
 * or reconnects first. Every result returns to Unity through UnityUtils.callUnity on one receiver,
 * with a method name and either a plain value or a JSON string. queryDetails fills the static SKU
 * sets and the SkuDetails cache in JsonUtils. Purchases are labelled SUBS or INAPP from those
 * sets, and purchaseProduct finds its SkuDetails in that cache, so SKUs should be queried before
 * they are bought or listed.
 */
package com.mivivia.core.payments.googleplay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mivivia.core.payments.utils.UnityUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

import trikita.log.Log;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Name of the Unity receiver passed to every callUnity call.
     */
    private static final String LISTENER = "CorePaymentsGooglePlay";
    private static final String TAG = "GoogleIAB_v2";
    private static BillingManager _instance = null;
    /**
     * Filled only from successful INAPP detail queries, and only ever added to.
     */
    private static final HashSet<String> _inappSkus = new HashSet<>();
    /**
     * Filled only from successful SUBS detail queries; a purchase whose SKU is here is sent as a
     * subscription.
     */
    private static final HashSet<String> _subsSkus = new HashSet<>();
    private Activity activity;
    private BillingClient billingClient;
    /**
     * Set on setup code 0 and cleared on disconnect; executeServiceRequest reads it to decide
     * whether to reconnect first.
     */
    private boolean isClientReady;

    /**
     * Creates the manager on the first call and returns that same object afterwards.
     */
    public static BillingManager instance() {
        if (_instance == null) {
            _instance = new BillingManager();
        }
        return _instance;
    }

    /**
     * Must run before any request, because every request uses the billingClient that is built
     * here.
     */
    public void init(boolean enableLogs) {
        Log.usePrinter(Log.ANDROID, enableLogs);
        Log.d(TAG, "[BillingManager] Init BillingManager!");
        CreateBillingManager();
    }

    private void CreateBillingManager() {
        // The Unity activity is used as the builder's context and is later passed to
        // launchBillingFlow.
        this.activity = UnityUtils.getUnityActivity();
        Log.d(TAG, "[BillingManager] Creating manager...");
        // Registering this object as the listener routes finished purchase flows to
        // onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(this.activity).setListener(this).build();
        startServiceConnection(null);
    }

    /**
     * executeOnSuccess runs only when setup returns 0, after OnInitComplete has been sent; for any
     * other code only the error is reported and the pending request is not run.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(int responseCode) {
                Log.d(BillingManager.TAG, "[BillingManager] Setup finished. Billing Response code: " + responseCode);
                if (responseCode == 0) {
                    BillingManager.this.isClientReady = true;
                    BillingManager.this.onSetupDone(responseCode);
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    return;
                }
                BillingManager.this.onSetupDone(responseCode);
            }

            // A lost connection is reported as code -1 ("Service disconnected"), and the cleared
            // flag makes the next request reconnect.
            public void onBillingServiceDisconnected() {
                BillingManager.this.isClientReady = false;
                BillingManager.this.onSetupDone(-1);
            }
        });
    }

    /**
     * An empty payload tells Unity that setup succeeded; any other code sends an error JSON with
     * an empty packageId.
     */
    private void onSetupDone(int responseCode) {
        if (responseCode == 0) {
            UnityUtils.callUnity(LISTENER, "OnInitComplete", "");
            return;
        }
        UnityUtils.callUnity(LISTENER, "OnInitComplete", BillingUtils.GetErrorJsonString(responseCode, "", "[BillingManager] Initialization Failed"));
    }

    /**
     * skus is a comma-separated list, so "a,b" asks for two SKUs. The INAPP query runs first, then
     * the same list is queried as SUBS, and a single OnQueryDetailsSucceeded carries both result
     * lists once both calls return 0.
     */
    private void queryDetails(final String skus) {
        executeServiceRequest(new Runnable() {
            public void run() {
                String[] skusListArray = skus.split(",");
                List<String> skuList = new ArrayList<>(skusListArray.length);
                for (int i = 0; i < skusListArray.length; i++) {
                    skuList.add(i, skusListArray[i]);
                }
                final List<SkuDetails> skuDetailSubsAndInapp = new ArrayList<>();
                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                BillingManager.this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> inAppSkuDetailsList) {
                        if (responseCode == 0) {
                            for (int i = 0; i < inAppSkuDetailsList.size(); i++) {
                                // Records which SKUs are in-app so later lookups know the type.
                                BillingManager._inappSkus.add(inAppSkuDetailsList.get(i).getSku());
                            }
                            skuDetailSubsAndInapp.addAll(inAppSkuDetailsList);
                            // The same builder is reused, so only the type changes for the second
                            // query.
                            params.setType(BillingClient.SkuType.SUBS);
                            BillingManager.this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                public void onSkuDetailsResponse(int subResponseCode, List<SkuDetails> subSkuDetailsList) {
                                    if (subResponseCode == 0) {
                                        for (int i = 0; i < subSkuDetailsList.size(); i++) {
                                            BillingManager._subsSkus.add(subSkuDetailsList.get(i).getSku());
                                        }
                                        skuDetailSubsAndInapp.addAll(subSkuDetailsList);
                                        // DetailsJSON also caches each SkuDetails by SKU, which
                                        // purchaseProduct relies on.
                                        UnityUtils.callUnity(BillingManager.LISTENER, "OnQueryDetailsSucceeded", JsonUtils.DetailsJSON(skuDetailSubsAndInapp));
                                        return;
                                    }
                                    // The packageId in the error is the original comma-separated
                                    // SKU string.
                                    UnityUtils.callUnity(BillingManager.LISTENER, "OnQueryDetailsFailed", BillingUtils.GetErrorJsonString(subResponseCode, skus, "[BillingManager] Query Details Failed"));
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries owned purchases of both types through synchronous queryPurchases calls and sends one
     * combined result.
     */
    private void queryPendingPurchases() {
        executeServiceRequest(new Runnable() {
            public void run() {
                List<Purchase> purchases = new ArrayList<>();
                HashSet<String> subSkus = new HashSet<>();
                String errorDetails = "";
                Purchase.PurchasesResult inAppPurchaseResult = BillingManager.this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                int responseCode = inAppPurchaseResult.getResponseCode();
                if (responseCode == 0) {
                    purchases.addAll(inAppPurchaseResult.getPurchasesList());
                } else {
                    errorDetails = errorDetails + BillingUtils.GetErrorJsonString(responseCode, "", "[BillingManager] In App purchase result failed");
                }
                Purchase.PurchasesResult subsPurchaseResult = BillingManager.this.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                int subResponseCode = subsPurchaseResult.getResponseCode();
                if (subResponseCode == 0) {
                    purchases.addAll(subsPurchaseResult.getPurchasesList());
                    // Subscription labels come from SKUs seen in earlier detail queries; if none
                    // were queried, every purchase here is labelled INAPP.
                    subSkus.addAll(BillingManager._subsSkus);
                } else {
                    errorDetails = errorDetails + BillingUtils.GetErrorJsonString(subResponseCode, "", "[BillingManager] Subscription purchase result failed");
                }
                // Success when either query worked: INAPP code 0 with SUBS code 2 sends only the
                // in-app purchases, and the SUBS error text is not sent.
                if (responseCode == 0 || subResponseCode == 0) {
                    String purchasesJSON = JsonUtils.PurchasesJSON(purchases, subSkus);
                    Log.d(BillingManager.TAG, "[BillingManager] onQueryPurchasesFinished sending purchases: " + purchasesJSON);
                    UnityUtils.callUnity(BillingManager.LISTENER, "OnQueryPurchasesSucceeded", purchasesJSON);
                    return;
                }
                // When both queries fail, errorDetails holds two JSON objects joined with no
                // separator.
                UnityUtils.callUnity(BillingManager.LISTENER, "OnQueryPendingPurchasesFailed", errorDetails);
            }
        });
    }

    /**
     * A non-zero code from launchBillingFlow is reported at once as OnPurchaseFailed; a flow that
     * does start delivers its result later through onPurchasesUpdated.
     */
    private void purchaseProduct(final String skuId) {
        executeServiceRequest(new Runnable() {
            public void run() {
                // The SkuDetails come from the JsonUtils cache, so skuId must have been returned
                // by an earlier queryDetails.
                int response = BillingManager.this.billingClient.launchBillingFlow(BillingManager.this.activity, BillingFlowParams.newBuilder().setSkuDetails(JsonUtils.getSkuDetails(skuId)).build());
                if (response != 0) {
                    BillingManager.this.OnPurchaseFailed(BillingUtils.GetErrorJsonString(response, skuId, "[BillingManager] There was an error when trying to purchase."));
                }
            }
        });
    }

    /**
     * Queries owned in-app purchases directly, without the reconnect wrapper, and consumes each
     * token; a non-zero query code does nothing.
     */
    private void consumeEverything() {
        Purchase.PurchasesResult result = this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == 0) {
            for (Purchase item : result.getPurchasesList()) {
                consumeProduct(item.getPurchaseToken());
            }
        }
    }

    /**
     * The SKU type is chosen from _subsSkus, and a JSON error is reported as code 6, whose
     * description is "Error: Error".
     */
    private void handlePurchase(Purchase purchase) {
        try {
            UnityUtils.callUnity(LISTENER, "OnPurchaseSucceeded", _subsSkus.contains(purchase.getSku()) ? GetSubscriptionJsonPurchase(purchase) : GetInAppJsonPurchase(purchase));
        } catch (JSONException jsonError) {
            OnPurchaseFailed(BillingUtils.GetErrorJsonString(6, purchase == null ? "" : purchase.getSku(), "[BillingManager] Can't Send the purchase: " + purchase.toString()));
        }
    }

    private String GetInAppJsonPurchase(Purchase purchase) throws JSONException {
        String purchasedetails = JsonUtils.GetPurchaseJsonObject(purchase, BillingClient.SkuType.INAPP).toString();
        Log.d(TAG, "[BillingManager] OnInAppPurchaseSucceeded" + purchasedetails);
        return purchasedetails;
    }

    private String GetSubscriptionJsonPurchase(Purchase sub) throws JSONException {
        String subDetails = JsonUtils.GetPurchaseJsonObject(sub, BillingClient.SkuType.SUBS).toString();
        Log.d(TAG, "[BillingManager] OnSubscriptionPurchaseSucceeded" + subDetails);
        return subDetails;
    }

    /**
     * A non-zero code, for example 1 when the user cancels, sends a single OnPurchaseFailed whose
     * packageId is the purchase list's text; code 0 with a null list sends nothing.
     */
    public void onPurchasesUpdated(final int responseCode, final List<Purchase> purchases) {
        Log.d(TAG, String.format("[BillingManager] Purchases Updated: %d | %s", responseCode, purchases != null ? purchases.toString() : "[No purchases]"));
        if (responseCode != 0) {
            OnPurchaseFailed(BillingUtils.GetErrorJsonString(responseCode, purchases == null ? "" : purchases.toString(), "[BillingManager] Purchase Update failed."));
        } else if (purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void OnPurchaseFailed(String message) {
        UnityUtils.callUnity(LISTENER, "OnPurchaseFailed", message);
    }

    /**
     * Success sends the consumed token as plain text; failure sends an error JSON whose packageId
     * is the requested token.
     */
    private void consumeProduct(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            public void run() {
                BillingManager.this.billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    public void onConsumeResponse(int responseCode, String consumedToken) {
                        Log.d(BillingManager.TAG, String.format("[BillingManager] Consume Response: %d | %s", responseCode, consumedToken));
                        if (responseCode == 0) {
                            UnityUtils.callUnity(BillingManager.LISTENER, "OnConsumePurchaseSucceeded", consumedToken);
                            return;
                        }
                        UnityUtils.callUnity(BillingManager.LISTENER, "OnConsumePurchaseFailed", BillingUtils.GetErrorJsonString(responseCode, purchaseToken, "Consuming purchase token"));
                    }
                });
            }
        });
    }

    /**
     * Tokens are comma-separated, and each one is consumed separately with its own Unity callback.
     */
    private void consumeProducts(String purchaseTokens) {
        for (String purchaseToken : purchaseTokens.split(",")) {
            consumeProduct(purchaseToken);
        }
    }

    /**
     * When the client is not ready, the request is passed to a new connection attempt and runs
     * only if that setup returns 0.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (this.isClientReady) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }
}
