/*
 * Keeps one loaded interstitial per placement id between LevelPlay's load, availability and show
 * calls. loadAd stores the network's ad in the shared map on success and releases the caller's
 * semaphore on both outcomes, so a thread blocked in waitForAdLoadComplete resumes. showAd takes
 * the ad out of the map before showing it, so each load serves at most one show, and isAdAvailable
 * only reads the map.
 */
package com.ironsource.adapters.custom.ascendx;

import android.app.Activity;

import com.ascendx.ads.AscendXInterstitialAd;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Loads and shows interstitials per placement id. Display and impression go through the delegate;
 * the other events go to the LevelPlay listener directly.
 */
public class LevelPlayCustomInterstitialManager extends LevelPlayCustomBase {
    /**
     * Code sent with onAdShowFailed when the placement has no ready ad; the network's own show
     * failures pass their codes through.
     */
    public static final int ERROR_NOT_READY = 1000;

    private final InterstitialDisplayDelegate displayDelegate;
    /**
     * A concurrent map, since loads fill it from the network's callbacks while show and
     * availability checks read it from LevelPlay's calls; a second load for a placement replaces
     * the first ad.
     */
    private final Map<String, AscendXInterstitialAd> loadedAds = new ConcurrentHashMap<>();

    public LevelPlayCustomInterstitialManager(InterstitialDisplayDelegate displayDelegate) {
        this.displayDelegate = displayDelegate;
    }

    /**
     * Releases one permit on the semaphore once the load has ended, loaded or not.
     */
    public void loadAd(AdData adData, Activity activity, InterstitialAdListener listener, Semaphore adLoadSemaphore) {
        String placementId = adData.getString(KEY_PLACEMENT_ID);
        AscendXInterstitialAd.load(placementId, new AscendXInterstitialAd.LoadListener() {
            @Override
            public void onLoaded(AscendXInterstitialAd ad) {
                loadedAds.put(placementId, ad);
                try {
                    listener.onAdLoadSuccess();
                } finally {
                    // Released in finally, so a listener that throws still wakes the waiting
                    // thread instead of leaving it to the 30-second timeout.
                    adLoadSemaphore.release();
                }
            }

            @Override
            public void onFailed(int code, String message) {
                try {
                    listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, code, message);
                } finally {
                    adLoadSemaphore.release();
                }
            }
        });
    }

    /**
     * Shows the placement's ad once. The ad shows on a screen of its own, so the activity may be
     * null.
     */
    public void showAd(AdData adData, Activity activity, InterstitialAdListener listener) {
        // Removed rather than read, so the ad is used once and a not-ready ad is dropped as well;
        // showing again needs a new load.
        AscendXInterstitialAd ad = loadedAds.remove(String.valueOf(adData.getString(KEY_PLACEMENT_ID)));
        if (ad == null || !ad.isReady()) {
            listener.onAdShowFailed(ERROR_NOT_READY, "The Interstitial ad is not ready.");
            return;
        }
        ad.show(new AscendXInterstitialAd.ShowListener() {
            @Override
            public void onDisplayed() {
                displayDelegate.onAdDisplayed(listener);
            }

            @Override
            public void onImpression() {
                displayDelegate.onAdImpression(listener);
            }

            @Override
            public void onClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onClosed() {
                listener.onAdClosed();
            }

            @Override
            public void onShowFailed(int code, String message) {
                listener.onAdShowFailed(code, message);
            }
        });
    }

    public boolean isAdAvailable(AdData adData) {
        AscendXInterstitialAd ad = loadedAds.get(String.valueOf(adData.getString(KEY_PLACEMENT_ID)));
        return ad != null && ad.isReady();
    }
}
