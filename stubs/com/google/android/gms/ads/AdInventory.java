// Stand-in for the Google Mobile Ads SDK (not served by any registry): the ad server's stock of native ads. A host
// or test stocks ad units with put(); a load of a stocked ad unit fills, any other fails with no fill.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdInventory {
    /** What the ad server sends for an ad unit; mediationAdapterClassName names the network that served it. */
    public static class Creative {
        public final String headline;
        public final String body;
        public final String callToAction;
        public final Drawable icon;
        public final float aspectRatio;
        public final String mediationAdapterClassName;

        public Creative(String headline, String body, String callToAction, Drawable icon, float aspectRatio,
                        String mediationAdapterClassName) {
            this.headline = headline;
            this.body = body;
            this.callToAction = callToAction;
            this.icon = icon;
            this.aspectRatio = aspectRatio;
            this.mediationAdapterClassName = mediationAdapterClassName;
        }
    }

    private static final Map<String, Creative> STOCK = new ConcurrentHashMap<>();

    private AdInventory() {}

    public static void put(String adUnitId, Creative creative) {
        STOCK.put(adUnitId, creative);
    }

    public static void clear() {
        STOCK.clear();
    }

    static Creative fill(String adUnitId) {
        return adUnitId == null ? null : STOCK.get(adUnitId);
    }

    /** Ad callbacks reach the app on the main thread, after the call that caused them returns. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
