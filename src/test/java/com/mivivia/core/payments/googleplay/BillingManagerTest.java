/*
 * Exercises BillingManager's Unity-facing methods against the static store of the stub
 * BillingClient, then checks the callbacks Unity would get. It calls the methods through
 * reflection and reads the "Unity" log lines that UnityPlayer.UnitySendMessage writes. Products
 * and owned purchases live in static maps that survive from test to test, so each test uses its
 * own ids. Robolectric's ShadowLog is cleared between tests, so received() sees only the current
 * test's messages. Each test first seeds the store, then calls the manager, then decodes the
 * payloads.
 */
package com.mivivia.core.payments.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mivivia.core.payments.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job as Unity reaches it: BillingManager's methods called by name, and what Unity receives
 * read back from the UnityPlayer stand-in's log. The store is static, so every test uses ids of
 * its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Before
    public void startBilling() {
        // The activity is set before init runs, so it is already in place when init is called.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.instance().init(false);
    }

    @Test
    public void initTellsUnityItIsComplete() {
        // Exactly one completion message with an empty payload is expected.
        assertEquals(Arrays.asList(""), received("OnInitComplete"));
    }

    @Test
    public void queryDetailsReturnsTheStoresInAppAndSubscriptionProducts() throws Exception {
        product("details.coins", "inapp");
        product("details.vip", "subs");
        // The stub answers a query only with products whose type matches the query's type, and
        // "details.unknown" matches no product. The payload should hold two entries, in-app before
        // subscription.
        call("queryDetails", "details.coins,details.vip,details.unknown");
        JSONArray details = json("OnQueryDetailsSucceeded").getJSONArray("details");
        assertEquals(2, details.length());
        assertEquals("details.coins", details.getJSONObject(0).getString("productId"));
        assertEquals("details.vip", details.getJSONObject(1).getString("productId"));
    }

    @Test
    public void purchaseProductReportsTheUnpaidStoreAndAnIdNeverQueried() throws Exception {
        product("buy.coins", "inapp");
        call("queryDetails", "buy.coins");
        // "buy.coins" was queried, so the stub's billing flow runs and reports code 1 through
        // onPurchasesUpdated. "buy.never" was never queried, so 4 is expected, in that order.
        call("purchaseProduct", "buy.coins");
        call("purchaseProduct", "buy.never");
        List<String> failures = received("OnPurchaseFailed");
        assertEquals(2, failures.size());
        assertEquals(1, new JSONObject(failures.get(0)).getInt("errorCode"));
        assertEquals(4, new JSONObject(failures.get(1)).getInt("errorCode"));
    }

    @Test
    public void onPurchasesUpdatedLabelsQueriedSubscriptionsAndEverythingElseInApp() throws Exception {
        product("updated.vip", "subs");
        call("queryDetails", "updated.vip");
        // The stub's flow never completes a purchase, so success is injected directly with code 0.
        // "updated.coins" was never queried as a subscription and should be labelled inapp.
        BillingManager.instance().onPurchasesUpdated(0, Arrays.asList(purchase("updated.vip", "tok.updated.vip"), purchase("updated.coins", "tok.updated.coins")));
        List<String> succeeded = received("OnPurchaseSucceeded");
        assertEquals(2, succeeded.size());
        assertEquals("subs", new JSONObject(succeeded.get(0)).getString("purchaseType"));
        assertEquals("inapp", new JSONObject(succeeded.get(1)).getString("purchaseType"));
    }

    @Test
    public void queryPendingPurchasesLabelsEachOwnedPurchaseWithItsType() throws Exception {
        product("owned.coins", "inapp");
        product("owned.vip", "subs");
        call("queryDetails", "owned.coins,owned.vip");
        // Owning something is possible only through putOwnedPurchase, since no billing flow here
        // ends paid.
        BillingClient.putOwnedPurchase("inapp", purchase("owned.coins", "tok.owned.coins"));
        BillingClient.putOwnedPurchase("subs", purchase("owned.vip", "tok.owned.vip"));
        call("queryPendingPurchases");
        Map<String, String> types = ownedTypes();
        assertEquals("inapp", types.get("tok.owned.coins"));
        assertEquals("subs", types.get("tok.owned.vip"));
    }

    @Test
    public void consumeProductsAnswersEachToken() throws Exception {
        BillingClient.putOwnedPurchase("inapp", purchase("consume.coins", "tok.consume.coins"));
        // The stub removes a token from whichever type holds it and answers 0; an unowned token
        // gets 8.
        call("consumeProducts", "tok.consume.coins,tok.consume.unknown");
        assertEquals(Arrays.asList("tok.consume.coins"), received("OnConsumePurchaseSucceeded"));
        List<String> failed = received("OnConsumePurchaseFailed");
        assertEquals(1, failed.size());
        assertEquals(8, new JSONObject(failed.get(0)).getInt("errorCode"));
    }

    @Test
    public void consumeEverythingConsumesInAppPurchasesOnly() throws Exception {
        BillingClient.putOwnedPurchase("inapp", purchase("all.coins", "tok.all.coins"));
        BillingClient.putOwnedPurchase("subs", purchase("all.vip", "tok.all.vip"));
        call("consumeEverything");
        assertTrue(received("OnConsumePurchaseSucceeded").contains("tok.all.coins"));
        // A second query confirms the store state: the consumed in-app token is gone while the
        // subscription is still owned.
        call("queryPendingPurchases");
        Map<String, String> types = ownedTypes();
        assertTrue(types.containsKey("tok.all.vip"));
        assertTrue(!types.containsKey("tok.all.coins"));
    }

    @Test
    public void callUnitySendsTheCodedForm() {
        UnityUtils.callUnity("Target", "OnCoded", 3, "x");
        // UnitySendMessage logs "object.method: message", so the payload 3 and "x" should arrive
        // joined as "3*x".
        assertTrue(unityMessages().contains("Target.OnCoded: 3*x"));
    }

    private static void product(String id, String type) throws Exception {
        // Builds product JSON with a fixed price. For example, ("a", "subs") gives
        // {"productId":"a","type":"subs","price":"1.00"}.
        BillingClient.putProduct(new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"1.00\"}"));
    }

    private static Purchase purchase(String id, String token) throws Exception {
        // The order id is derived from the token, so token "tok.a" gives orderId "order.tok.a".
        // Purchase time and signature are fixed.
        return new Purchase("{\"orderId\":\"order." + token + "\",\"packageName\":\"com.example.game\",\"productId\":\"" + id + "\",\"purchaseTime\":1,\"purchaseToken\":\"" + token + "\"}", "signature");
    }

    /** Unity's JNI reaches private methods too; reflection is its equivalent here. */
    private static void call(String name, String... args) throws Exception {
        // Every parameter is typed String, so the lookup finds the overload taking exactly as many
        // Strings as there are arguments. With no arguments, it finds the no-argument method. A
        // name with no such overload throws NoSuchMethodException and fails the test.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = BillingManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(BillingManager.instance(), (Object[]) args);
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> received(String callback) {
        // For example, "OnPurchaseFailed" keeps "{...}" from
        // "CorePaymentsGooglePlay.OnPurchaseFailed: {...}". Payloads stay in the order they were
        // logged.
        String prefix = "CorePaymentsGooglePlay." + callback + ": ";
        List<String> payloads = new ArrayList<>();
        for (String message : unityMessages()) {
            if (message.startsWith(prefix)) {
                payloads.add(message.substring(prefix.length()));
            }
        }
        return payloads;
    }

    private static JSONObject json(String callback) throws Exception {
        List<String> payloads = received(callback);
        // Requires exactly one such callback, so a repeated or missing one fails here.
        assertEquals(1, payloads.size());
        return new JSONObject(payloads.get(0));
    }

    /** The last owned-purchases answer, as purchaseToken to purchaseType. */
    private static Map<String, String> ownedTypes() throws Exception {
        List<String> payloads = received("OnQueryPurchasesSucceeded");
        // Uses the last answer, so earlier queries in the same test are ignored. If none arrived,
        // index -1 throws. A repeated token keeps its later type.
        JSONArray purchases = new JSONObject(payloads.get(payloads.size() - 1)).getJSONArray("purchases");
        Map<String, String> types = new HashMap<>();
        for (int i = 0; i < purchases.length(); i++) {
            types.put(purchases.getJSONObject(i).getString("purchaseToken"), purchases.getJSONObject(i).getString("purchaseType"));
        }
        return types;
    }
}
