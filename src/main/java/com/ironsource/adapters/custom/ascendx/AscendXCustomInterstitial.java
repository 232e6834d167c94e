/*
 * Exposes an interstitial ad unit to LevelPlay mediation by handing load, show and availability
 * checks to a LevelPlayCustomInterstitialManager. The manager is built once per instance with a
 * display delegate that turns display and impression events into InterstitialAdListener callbacks.
 * Loading shares a fresh semaphore between the manager and a shared wait helper.
 */
package com.ironsource.adapters.custom.ascendx;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.concurrent.Semaphore;

public class AscendXCustomInterstitial extends BaseInterstitial<AscendXCustomAdapter> {

    private final LevelPlayCustomInterstitialManager interstitialManager;

    public AscendXCustomInterstitial(NetworkSettings adapterSettings) {
        super(adapterSettings);
        interstitialManager = new LevelPlayCustomInterstitialManager(createDisplayDelegate());
    }

    @Override
    public void loadAd(AdData adData, Activity activity, InterstitialAdListener listener) {
        // Zero initial permits means any acquire on this semaphore cannot pass until the manager
        // or its callbacks release one.
        Semaphore adLoadSemaphore = new Semaphore(0);

        interstitialManager.loadAd(adData, activity, listener, adLoadSemaphore);

        LevelPlayCustomBase.waitForAdLoadComplete(adLoadSemaphore);
    }

    @Override
    public void showAd(AdData adData, InterstitialAdListener listener) {
        interstitialManager.showAd(adData, null, listener);
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        return interstitialManager.isAdAvailable(adData);
    }

    /**
     * The delegate is static and holds no state, so one instance can serve any listener passed to
     * it; a null listener makes both callbacks do nothing.
     */
    private static InterstitialDisplayDelegate createDisplayDelegate() {
        return new InterstitialDisplayDelegate() {
            @Override
            public void onAdDisplayed(InterstitialAdListener listener) {
                if (listener != null) {
                    // A display is reported as visible first and then as a successful show, while
                    // an impression maps to opened.
                    listener.onAdVisible();
                    listener.onAdShowSuccess();
                }
            }

            @Override
            public void onAdImpression(InterstitialAdListener listener) {
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        };
    }
}
