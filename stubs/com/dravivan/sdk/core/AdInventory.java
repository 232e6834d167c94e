// Stand-in for the Dravivan network SDK (not served by any registry): the ad server's stock and the screen that
// full-screen ads show on. A host or test stocks placements with put(); a load of a stocked placement fills,
// any other fails. clickFullScreenAd() and closeFullScreenAd() act as the user on the ad being shown.
package com.dravivan.sdk.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdInventory {
    /** What the ad server sends for a placement. */
    public static class Creative {
        public final String headline;
        public final String body;
        public final String callToAction;
        public final String advertiser;
        public final Uri iconUri;
        public final boolean video;
        public final float aspectRatio;

        public Creative(String headline, String body, String callToAction, String advertiser, Uri iconUri,
                        boolean video, float aspectRatio) {
            this.headline = headline;
            this.body = body;
            this.callToAction = callToAction;
            this.advertiser = advertiser;
            this.iconUri = iconUri;
            this.video = video;
            this.aspectRatio = aspectRatio;
        }
    }

    private static final Map<String, Creative> STOCK = new ConcurrentHashMap<>();
    private static Runnable click;
    private static Runnable close;

    private AdInventory() {}

    public static void put(String placementId, Creative creative) {
        STOCK.put(placementId, creative);
    }

    public static void clear() {
        STOCK.clear();
        onScreen(null, null);
    }

    /** The creative for a placement, or null when the server holds none. */
    public static Creative fill(String placementId) {
        return placementId == null ? null : STOCK.get(placementId);
    }

    /** Called by a full-screen ad when it shows: what a click and a close on it do. */
    public static synchronized void onScreen(Runnable onClick, Runnable onClose) {
        click = onClick;
        close = onClose;
    }

    public static synchronized void clickFullScreenAd() {
        if (click != null) {
            click.run();
        }
    }

    public static synchronized void closeFullScreenAd() {
        Runnable onClose = close;
        onScreen(null, null);
        if (onClose != null) {
            onClose.run();
        }
    }

    /** SDK callbacks reach the app on the main thread, after the call that caused them returns. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
