/*
 * Loads a BlueSea interstitial for the placement read from AdData and later shows it in the
 * activity that was passed to the load. A successful load stores the ad and a weak reference to
 * that activity; showAd uses both and fails with codes 1000, 1001 or 1003 when one is missing or
 * the ad has expired. The listener field starts as the load listener, and showAd replaces it with
 * the show listener before registering this object on the ad. From then on, display, click, close
 * and display-failure events reach the show listener.
 */
package com.ironsource.adapters.custom.bluesea;

import android.app.Activity;
import android.content.Context;

import com.blueseasx.sdk.AdError;
import com.blueseasx.sdk.AdListener;
import com.blueseasx.sdk.AdLoadCallback;
import com.blueseasx.sdk.BlueseasxSDK;
import com.blueseasx.sdk.InterstitialAd;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.lang.ref.WeakReference;

public class BlueSeaCustomInterstitial extends BaseInterstitial<BlueSeaCustomAdapter> implements AdListener {

    private InterstitialAdListener mISAdListener;
    private WeakReference<Context> mReference;
    private InterstitialAd mInterstitialAd;

    public BlueSeaCustomInterstitial(NetworkSettings adapterSettings) {
        super(adapterSettings);
    }

    @Override
    public void loadAd(AdData adData, Activity activity, InterstitialAdListener interstitialAdListener) {
        String placementId = adData.getString(BlueSeaCustomAdapter.KEY_SLOT_ID);
        this.mISAdListener = interstitialAdListener;
        BlueseasxSDK.loadInterstitialAd(placementId, BlueSeaCustomAdapter.MEDIATION_INFO, new AdLoadCallback<InterstitialAd>() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The activity is held weakly, so keeping a loaded ad does not keep the activity
                // alive; if it is collected, showAd later fails with 1003.
                mReference = new WeakReference<>(activity);
                // A later successful load replaces the stored ad and activity reference.
                mInterstitialAd = interstitialAd;
                if (mISAdListener != null) {
                    mISAdListener.onAdLoadSuccess();
                }
            }

            @Override
            public void onAdLoadError(AdError adError) {
                if (mISAdListener != null) {
                    // Every load error is reported as no fill, with the SDK's own error code and
                    // message.
                    mISAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adError.getCode(), adError.getMessage());
                }
            }
        });
    }

    @Override
    public void showAd(AdData adData, InterstitialAdListener interstitialAdListener) {
        // These checks use the listener passed to showAd: 1000 means nothing is loaded, 1001 means
        // the ad has expired, and 1003 that there is no activity to show it in.
        if (mInterstitialAd == null) {
            interstitialAdListener.onAdShowFailed(1000, "The Interstitial ad is not ready.");
            return;
        }

        if (mInterstitialAd.isExpired()) {
            interstitialAdListener.onAdShowFailed(1001, "The Interstitial ad is expired.");
            return;
        }

        // The listener must be replaced before the ad listener is set, so that every show callback
        // goes to the listener passed to this call rather than the load listener.
        this.mISAdListener = interstitialAdListener;
        mInterstitialAd.setAdListener(this);

        // If the activity from the load is gone or is not an Activity, the ad is not shown and the
        // show fails.
        Activity activity = null;
        if (mReference != null) {
            Context context = mReference.get();
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
        }

        if (activity != null) {
            try {
                mInterstitialAd.show(activity);
            } catch (NoSuchMethodError e) {
                // A NoSuchMethodError from show is printed here and not thrown to the caller.
                e.printStackTrace();
            }

        } else {
            interstitialAdListener.onAdShowFailed(1003, "The Interstitial ad has no activity to show in.");
        }
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        // Checks the same two conditions as showAd's first two checks, so true means showAd will
        // not fail with 1000 or 1001.
        return mInterstitialAd != null && !mInterstitialAd.isExpired();
    }

    @Override
    public void onAdDisplayed() {
        if (mISAdListener != null) {
            // A display is reported as opened first and then as a successful show.
            mISAdListener.onAdOpened();
            mISAdListener.onAdShowSuccess();
        }
    }

    @Override
    public void onAdClicked() {
        if (mISAdListener != null) {
            mISAdListener.onAdClicked();
        }
    }

    @Override
    public void onAdClosed() {
        if (mISAdListener != null) {
            mISAdListener.onAdClosed();
        }
    }

    @Override
    public void onAdDisplayFailed(AdError adError) {
        if (mISAdListener != null) {
            // Display failures are forwarded with the SDK's error code and message, not a code
            // chosen by the adapter.
            mISAdListener.onAdShowFailed(adError.getCode(), adError.getMessage());
        }
    }

    @Override
    public void onAdOpened() {
    }
}
