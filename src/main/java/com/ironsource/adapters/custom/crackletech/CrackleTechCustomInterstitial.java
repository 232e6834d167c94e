/*
 * Adapts a Crackle interstitial to the mediation layer's BaseInterstitial contract. loadAd builds
 * a CrackleInterstitialAd for the configured ad unit, connects its callbacks to the mediation
 * listener and starts loading. showAd and isAdAvailable then act on that same ad through the
 * shared activity and interstitialAd fields. The ad is released and the field cleared on load
 * failure, on show failure and on dismissal, so a new loadAd is needed before another show.
 * Exceptions from setup, showing and readiness checks are caught here and reported to the listener
 * or answered with false instead of being thrown.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd;
import tech.jalvalor.core_sdk.core.y1;
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;

public class CrackleTechCustomInterstitial extends BaseInterstitial<CrackleTechCustomAdapter> {

    public CrackleTechCustomInterstitial(NetworkSettings networkSettings) {
        super(networkSettings);
    }

    /**
     * Kept from loadAd because showAd receives no activity; while it is null, showAd takes the
     * show-failure branch.
     */
    public Activity activity;
    /**
     * Current ad; null before the first load and after any release, in which case calls on it
     * throw and the surrounding catch blocks handle them.
     */
    public CrackleInterstitialAd interstitialAd;

    @Override
    public void loadAd(AdData adData, Activity activity, InterstitialAdListener listener) {
        try {
            y1.INSTANCE.setB("2");
            CrackleMediationUtil.getInstance().setMediationData();

            this.activity = activity;
            String adUnitId = (String) adData.getConfiguration().get("adUnitId");
            // A missing adUnitId becomes an empty string rather than stopping the load here.
            if (adUnitId == null) adUnitId = "";
            CrackleMediationUtil.ServerParams serverParams = CrackleMediationUtil.getServerParams(adData);

            // Only the application context goes to the ad; a null activity throws here and the
            // outer catch reports an internal load failure.
            interstitialAd = new CrackleInterstitialAd(activity.getApplicationContext(), adUnitId);

            interstitialAd.setListener(new CrackleNewAdListener() {
                @Override
                public void onAdLoaded(double cpm) {
                    listener.onAdLoadSuccess();
                }

                @Override
                public void onAdFailedToLoad(AdsError error) {
                    listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, error.getCode(), error.getMessage());
                    // Releasing on failure means isAdAvailable returns false until the next loadAd
                    // creates a fresh instance.
                    if (interstitialAd != null) {
                        interstitialAd.releaseInstance();
                        interstitialAd = null;
                    }
                }

                @Override
                public void onAdImpression() {
                    // The network's impression maps to onAdOpened, while display below maps to
                    // show success, started and visible, in that order.
                    listener.onAdOpened();
                }

                @Override
                public void onAdDisplayed() {
                    listener.onAdShowSuccess();
                    listener.onAdStarted();
                    listener.onAdVisible();
                }

                @Override
                public void onAdClicked() {
                    listener.onAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    listener.onAdClosed();
                    listener.onAdEnded(); // completed

                    if (interstitialAd != null) {
                        interstitialAd.releaseInstance();
                        interstitialAd = null;
                    }
                }

                @Override
                public void onAdFailedToShow(AdsError error) {
                    listener.onAdShowFailed(error.getCode(), error.getMessage());

                    if (interstitialAd != null) {
                        interstitialAd.releaseInstance();
                        interstitialAd = null;
                    }
                }
            });

            try {
                String floorPriceStr = (String) adData.getConfiguration().get("floorPrice");
                if (floorPriceStr != null) {
                    // floorPrice is an integer in hundredths, e.g. "150" becomes 1.5; text such as
                    // "1.5" fails to parse, is caught below, and the load goes on with no floor.
                    int floorPrice = Integer.parseInt(floorPriceStr);
                    interstitialAd.sfp(((double) floorPrice) / 100);
                }
            } catch (Throwable e) {
                y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
            }

            try {
                // parseBoolean is true only for "true" in any letter case, so null or other text
                // leaves test ads off.
                boolean testEnable = Boolean.parseBoolean(serverParams.isTestAdEnabled());
                if (testEnable) {
                    interstitialAd.enableTestAd();
                }
            } catch (Throwable e) {
                y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
            }

            // Loading starts only after the listener, floor and test flag are set, so they all
            // apply to this request.
            interstitialAd.loadAd();
        } catch (Throwable error) {
            // Any failure during setup, such as a null configuration or activity, becomes a
            // no-fill load failure with code -1.
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, -1, "Internal Error");
            y1.INSTANCE.a(Log.getStackTraceString(error), "adapter=s2&av=1.2.7.0");
        }
    }

    @Override
    public void showAd(AdData adData, InterstitialAdListener listener) {
        try {
            // With no current ad, isReady throws and the catch below reports an internal show
            // failure.
            if (activity != null && interstitialAd.isReady()) {
                interstitialAd.showAd(activity);
            } else {
                y1.INSTANCE.a("Failed to show interstitial ad. Activity exists = " + (activity != null)
                        + " and ad ready = " + interstitialAd.isReady(), "adapter=s2&av=1.2.7.0");
                listener.onAdShowFailed(-1, "Failed to show interstitial ad");
                if (interstitialAd != null) {
                    interstitialAd.releaseInstance();
                    interstitialAd = null;
                }
            }
        } catch (Throwable error) {
            listener.onAdShowFailed(-1, "Internal Error");
            y1.INSTANCE.a(Log.getStackTraceString(error), "adapter=s2&av=1.2.7.0");
        }
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        try {
            // Falls to the catch and returns false when the ad was never created or has already
            // been released.
            return interstitialAd.isReady();
        } catch (Throwable e) {
            y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
            return false;
        }

    }
}
