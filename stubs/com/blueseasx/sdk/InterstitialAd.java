// Stand-in for the BlueSea ads SDK (not served by any registry): a loaded full-screen ad, shown once before it expires.
package com.blueseasx.sdk;

import android.app.Activity;
import android.os.SystemClock;

public class InterstitialAd {
    /** How long after loading an ad may still be shown. */
    public static final long EXPIRY_MILLIS = 30 * 60 * 1000L;
    private static InterstitialAd onScreen;

    private final long loadedAt = SystemClock.elapsedRealtime();
    protected AdListener listener;

    InterstitialAd() {
    }

    /** Stand-in for the screen: the full-screen ad now shown, or null. */
    public static InterstitialAd onScreen() {
        return onScreen;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - loadedAt > EXPIRY_MILLIS;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (isExpired()) {
            listener.onAdDisplayFailed(new AdError(1, "ad expired"));
            return;
        }
        onScreen = this;
        listener.onAdOpened();
        listener.onAdDisplayed();
    }

    /** The user taps the ad. */
    public void click() {
        listener.onAdClicked();
    }

    /** The user closes the ad. */
    public void close() {
        onScreen = null;
        listener.onAdClosed();
    }
}
