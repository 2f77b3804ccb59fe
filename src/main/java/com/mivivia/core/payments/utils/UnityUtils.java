/*
 * Static helpers around the Unity player: they return its current activity or that activity's
 * application context, and pass string messages to a named Unity object and method; the int
 * overload first folds a code and message into one string.
 */
package com.mivivia.core.payments.utils;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class UnityUtils {
    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    public static Context getUnityContext() {
        // Returns null while no activity is set; otherwise it returns the application context, not
        // the activity.
        return (UnityPlayer.currentActivity != null) ? UnityPlayer.currentActivity.getApplicationContext() : null;
    }

    public static void callUnity(String targetClass, String targetFunction, String data) {
        UnityPlayer.UnitySendMessage(targetClass, targetFunction, data);
    }

    // Sends the payload as "<code>*<message>"
    public static void callUnity(String targetClass, String targetFunction, int returnCode, String errorMsg) {
        // For example, code 3 with message "fail" is sent as "3*fail".
        callUnity(targetClass, targetFunction, (returnCode + "*" + errorMsg));
    }
}
