/*
 * Bridges a rewarded video ad from BlueseasxSDK into the ironSource mediation adapter interface.
 * loadAd requests an ad through loadRewordVideoAd and, on success, keeps the loaded RewardVideoAd
 * and a weak reference to the calling activity. showAd needs both of these, so a load must succeed
 * before a show. At show time the instance registers itself as the ad's RewardAdListener and
 * forwards display, click, reward and close events to whichever ironSource listener mISAdListener
 * holds. isAdAvailable is true only while an ad is held and not expired.
 */
package com.ironsource.adapters.custom.bluesea;

import android.app.Activity;
import android.content.Context;

import com.blueseasx.sdk.AdError;
import com.blueseasx.sdk.AdLoadCallback;
import com.blueseasx.sdk.BlueseasxSDK;
import com.blueseasx.sdk.RewardAdListener;
import com.blueseasx.sdk.RewardVideoAd;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.lang.ref.WeakReference;

public class BlueSeaCustomRewardedVideo extends BaseRewardedVideo<BlueSeaCustomAdapter> implements RewardAdListener {

    /**
     * Set only in onAdLoaded. It is weak, so the activity can still be collected; showAd then
     * fails with code 1003.
     */
    private WeakReference<Context> mReference;
    private RewardVideoAd mRewardVideoAd;
    /**
     * Target of every forwarded callback. loadAd sets it to the load listener, and showAd later
     * swaps in the show listener.
     */
    private RewardedVideoAdListener mISAdListener;

    public BlueSeaCustomRewardedVideo(NetworkSettings adapterNetworkSettings) {
        super(adapterNetworkSettings);
    }

    @Override
    public void loadAd(final AdData adData, final Activity activity,
                       final RewardedVideoAdListener listener) {
        String placementId = adData.getString(BlueSeaCustomAdapter.KEY_SLOT_ID);
        mISAdListener = listener;
        BlueseasxSDK.loadRewordVideoAd(placementId, BlueSeaCustomAdapter.MEDIATION_INFO, new AdLoadCallback<RewardVideoAd>() {
            @Override
            public void onAdLoadError(AdError error) {
                if (mISAdListener != null) {
                    mISAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onAdLoaded(RewardVideoAd rewardVideoAd) {
                // The fields change only on success, so a failed load leaves any earlier ad and
                // activity in place.
                mReference = new WeakReference<>(activity);
                mRewardVideoAd = rewardVideoAd;
                if (mISAdListener != null) {
                    mISAdListener.onAdLoadSuccess();
                }
            }
        });
    }

    @Override
    public void showAd(AdData adData, RewardedVideoAdListener listener) {

        // The ad stays null until onAdLoaded runs. Codes 1000, 1001 and 1003 belong to this adapter
        // and separate "not loaded", "expired" and "no activity".
        if (mRewardVideoAd == null) {
            listener.onAdShowFailed(1000,"The RewardVideo ad is not ready.");
            return;
        }

        if (mRewardVideoAd.isExpired()) {
            listener.onAdShowFailed(1001, "The RewardVideo ad is expired.");
            return;
        }

        // The show listener replaces the load listener before setAdListener, so display, reward
        // and close events reach the caller that asked to show.
        mISAdListener = listener;
        mRewardVideoAd.setAdListener(this);

        Activity activity = null;
        // The instanceof test also covers a collected reference, where get() returns null.
        if (mReference != null && mReference.get() instanceof Activity) {
            activity = (Activity) mReference.get();
        }

        if (activity != null) {
            try {
                mRewardVideoAd.show(activity);
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
        } else {
            listener.onAdShowFailed(1003, "The RewardVideo ad has no activity to show in.");
        }

    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        return mRewardVideoAd != null && (!mRewardVideoAd.isExpired());
    }

    @Override
    public void onAdDisplayFailed(AdError adError) {

        if (mISAdListener != null) {
            mISAdListener.onAdShowFailed(adError.getCode(), adError.getMessage());
        }
    }

    /**
     * A single displayed event reports both opened and show-success, in that order.
     */
    @Override
    public void onAdDisplayed() {
        if (mISAdListener != null) {
            mISAdListener.onAdOpened();
            mISAdListener.onAdShowSuccess();
        }
    }

    @Override
    public void onAdClosed() {
        if (mISAdListener != null) {
            mISAdListener.onAdClosed();
        }
    }

    @Override
    public void onAdClicked() {
        if (mISAdListener != null) {
            mISAdListener.onAdClicked();
        }
    }

    @Override
    public void onAdRewarded() {
        if (mISAdListener != null) {
            mISAdListener.onAdRewarded();
        }
    }

    /**
     * Left empty because onAdDisplayed already reports the open to ironSource.
     */
    @Override
    public void onAdOpened() {

    }
}
