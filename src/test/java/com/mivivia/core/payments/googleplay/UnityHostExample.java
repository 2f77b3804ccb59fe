/*
 * Runs every Unity entry point once in a row against the static stub store, printing each log
 * line, and asserts nothing. Two products are stocked before init, and then each call shows a
 * different outcome. A query mixes known and unknown ids. One purchase is cancelled and another is
 * rejected as never queried. Owned purchases are listed, an unowned token is consumed, and
 * everything is consumed.
 */
package com.mivivia.core.payments.googleplay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part on Robolectric's Android host and prints each message that Unity
 * receives. Run alone with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Streams every log line, Unity messages included, to standard output as it is logged.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClient.putProduct(new SkuDetails("{\"productId\":\"com.example.coins\",\"type\":\"inapp\",\"price\":\"0.99\"}"));
        BillingClient.putProduct(new SkuDetails("{\"productId\":\"com.example.vip\",\"type\":\"subs\",\"price\":\"4.99\"}"));

        BillingManager.instance().init(true);
        call("queryDetails", "com.example.coins,com.example.vip,com.example.unknown");
        call("purchaseProduct", "com.example.coins");
        call("purchaseProduct", "com.example.never.queried");
        call("queryPendingPurchases");
        // "some.token" is not owned in the stub store, so a failure with code 8 is expected.
        call("consumeProducts", "some.token");
        call("consumeEverything");
    }

    /** Unity's JNI reaches methods by name, private ones too. */
    private static void call(String name, String... args) throws Exception {
        // Handles only methods taking no arguments or a single String.
        Method method = BillingManager.class.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        method.setAccessible(true);
        method.invoke(BillingManager.instance(), (Object[]) args);
    }
}
