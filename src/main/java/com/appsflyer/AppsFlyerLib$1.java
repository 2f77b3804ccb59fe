/*
 * Callback for s.c that merges the entries it receives into the params map it was built with,
 * stores that map as JSON under "deeplinkAttribution" through a weakly held context, and hands it
 * on to AppsFlyerLib.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.c {
    private AppsFlyerLib lib;
    private Map params;
    private WeakReference contextRef;

    AppsFlyerLib$1(AppsFlyerLib lib, Map map, WeakReference reference) {
        this.lib = lib;
        this.params = map;
        this.contextRef = reference;
    }

    @Override
    public final void ˊ(Map<String, String> map) {
        // An incoming value replaces any existing value under the same key in params.
        for (String key : map.keySet()) {
            this.params.put(key, map.get(key));
        }
        sendDeeplinkAttribution(this.params);
        AppsFlyerLib.access$4000(this.params);
    }

    @Override
    public final void ˎ(String str) {
        // The map is stored only when ˏॱ is set, and onAttributionFailure is called after it.
        if (AppsFlyerLib.ˏॱ != null) {
            sendDeeplinkAttribution(this.params);
            AppsFlyerLib.ˏॱ.onAttributionFailure(str);
        }
    }

    private void sendDeeplinkAttribution(Map<String, String> map) {
        // Once the context has been collected, the JSON is not stored.
        if (this.contextRef.get() != null) {
            String json = new JSONObject(map).toString();
            AppsFlyerLib.access$2300((Context) this.contextRef.get(), "deeplinkAttribution", json);
        }
    }
}
