/*
 * Loads a BlueSea banner view for the placement read from AdData and forwards its events to the
 * LevelPlay BannerAdListener saved at load time. The class registers itself as the view's
 * listener, so load, click and display callbacks arrive here. When a load succeeds, it sizes the
 * view from the ad's reported size and passes it up with centered layout parameters. Each loadAd
 * replaces both the stored view and the stored listener, and destroyAd acts on whichever view is
 * current.
 */
package com.ironsource.adapters.custom.bluesea;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.blueseasx.sdk.AdError;
import com.blueseasx.sdk.AdSize;
import com.blueseasx.sdk.BSXAdView;
import com.blueseasx.sdk.BSXAdViewListener;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

public class BlueSeaCustomBanner extends BaseBanner<BlueSeaCustomAdapter> implements BSXAdViewListener {

    private BSXAdView mBannerAdView;
    private BannerAdListener mISAdListener;

    public BlueSeaCustomBanner(NetworkSettings adapterSettings) {
        super(adapterSettings);
    }

    @Override
    public void loadAd(AdData adData, Activity activity, ISBannerSize isBannerSize, BannerAdListener bannerAdListener) {
        String placementId = adData.getString(BlueSeaCustomAdapter.KEY_SLOT_ID);
        this.mISAdListener = bannerAdListener;

        // A new view is created on every load, and later callbacks and destroyAd refer to this
        // latest view.
        mBannerAdView = new BSXAdView(activity, placementId);
        mBannerAdView.setAdViewListener(this);
        mBannerAdView.setMediationInfo(BlueSeaCustomAdapter.MEDIATION_INFO);
        mBannerAdView.loadAd();
    }

    @Override
    public void destroyAd(AdData adData) {
        if (mBannerAdView != null) {
            mBannerAdView.destroy();
        }
    }

    @Override
    public void onAdLoaded() {
        if (mISAdListener != null) {
            // When the SDK reports no size, the standard 320x50 dp banner size is assumed.
            AdSize adSize = mBannerAdView.getAdSize();
            int loadingAdWidth = adSize != null ? adSize.getWidth() : 320;
            int loadingAdHeight = adSize != null ? adSize.getHeight() : 50;

            // The dp values become pixels using the view's display metrics, and the cast truncates
            // the result. For example, at a density of 2.625, 320 dp gives 840 px and 50 dp gives
            // 131.25, which becomes 131 px.
            int adWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    loadingAdWidth,
                    mBannerAdView.getResources().getDisplayMetrics()
            );

            int adHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    loadingAdHeight,
                    mBannerAdView.getResources().getDisplayMetrics()
            );

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    adWidth,
                    adHeight
            );
            layoutParams.gravity = Gravity.CENTER;
            mISAdListener.onAdLoadSuccess(mBannerAdView, layoutParams);
        }
    }

    @Override
    public void onAdLoadError(AdError adError) {
        if (mISAdListener != null) {
            // Every load error is reported as no fill, with the SDK's own error code and message
            // passed through.
            mISAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adError.getCode(), adError.getMessage());
        }
    }

    @Override
    public void onAdClicked() {
        if (mISAdListener != null) {
            mISAdListener.onAdClicked();
        }
    }

    @Override
    public void onAdDisplayed() {
        // A displayed banner is reported to LevelPlay as opened.
        if (mISAdListener != null) {
            mISAdListener.onAdOpened();
        }
    }

    @Override
    public void onAdDisplayFailed(AdError adError) {
    }
}
