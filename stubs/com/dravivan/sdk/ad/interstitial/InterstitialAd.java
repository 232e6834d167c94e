// Stand-in for the Dravivan network SDK (not served by any registry): interstitials, keyed by placement id.
package com.dravivan.sdk.ad.interstitial;

import com.dravivan.sdk.core.FullScreenAds;

import java.util.Map;

public final class InterstitialAd {
    private static final FullScreenAds<InterstitialAdListener> ADS = new FullScreenAds<>();

    private InterstitialAd() {}

    public static void setAdListener(String placementId, InterstitialAdListener listener) {
        ADS.setListener(placementId, listener);
    }

    public static void loadAd(String placementId, Map<String, Object> localExtra) {
        ADS.load(placementId, InterstitialAdListener::onAdLoadSuccess, InterstitialAdListener::onAdLoadFailed);
    }

    public static void showAd(String placementId) {
        ADS.show(placementId, InterstitialAdListener::onAdDisplayFailed, InterstitialAdListener::onAdClicked,
                InterstitialAdListener::onAdClosed, InterstitialAdListener::onAdDisplayed);
    }

    public static boolean isReady(String placementId) {
        return ADS.isReady(placementId);
    }

    public static void destroy(String placementId) {
        ADS.destroy(placementId);
    }
}
