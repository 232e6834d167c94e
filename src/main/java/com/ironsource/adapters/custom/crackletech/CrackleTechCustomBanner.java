/*
 * Loads a Crackle banner for ironSource. loadAd sets up the mediation data and chooses an AdSize
 * from the server "adaptive" parameter or the requested ISBannerSize. It then applies the ad unit,
 * floor price and test flag from the configuration and starts the load. Results arrive through a
 * listener that converts the ad's dp size to pixel layout params for ironSource. The view is kept
 * in adView so that destroyAd can release it.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import tech.jalvalor.core_sdk.AdSize;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.CrackleAd;
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView;
import tech.jalvalor.core_sdk.core.y1;
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener;

public class CrackleTechCustomBanner extends BaseBanner<CrackleTechCustomAdapter> {

    /**
     * Replaced by every loadAd, so destroyAd only reaches the most recent view.
     */
    public CrackleMediationAdView adView;

    public CrackleTechCustomBanner(NetworkSettings adapterNetworkSettings) {
        super(adapterNetworkSettings);
    }

    @Override
    public void loadAd(AdData adData, Activity activity, ISBannerSize bannerSize, BannerAdListener listener) {

        try {
            y1.INSTANCE.setB("2");
            // Repeats the adapter's init setup on every load.
            CrackleMediationUtil.getInstance().setMediationData();//initialize first
            //get Keys Value
            CrackleMediationUtil.ServerParams serverParams = CrackleMediationUtil.getServerParams(adData);

            String adaptiveBannerType = serverParams.getAdaptiveBannerType();

            adView = new CrackleMediationAdView(activity);

            // The adaptive sizes take only the container width. Any other value, including the
            // default "", falls back to the fixed sizes below.
            if (adaptiveBannerType.equals("inline")) {
                adView.setAdSizes(new AdSize.InlineAdaptive(bannerSize.containerParams.getWidth()));
            } else if (adaptiveBannerType.equals("anchored")) {
                adView.setAdSizes(new AdSize.AnchoredAdaptive(bannerSize.containerParams.getWidth()));
            } else {
                // Compared by identity with the ISBannerSize constants; any other size object
                // becomes CUSTOM with its own width and height.
                if (bannerSize == ISBannerSize.BANNER) {
                    adView.setAdSizes(AdSize.BANNER.INSTANCE);
                } else if (bannerSize == ISBannerSize.LARGE) {
                    adView.setAdSizes(AdSize.LARGE.INSTANCE);
                } else if (bannerSize == ISBannerSize.RECTANGLE) {
                    adView.setAdSizes(AdSize.RECTANGLE.INSTANCE);
                } else {
                    adView.setAdSizes(new AdSize.CUSTOM(bannerSize.getWidth(), bannerSize.getHeight()));
                }
            }



            adView.setListener(new CrackleNewAdViewAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onAdClicked();
                }

                @Override
                public void onAdLoaded(CrackleAd crackleAd) {
                    try {

                        // Converts dp to pixels by density; 320x50 at density 2.75 becomes
                        // 880x137.
                        listener.onAdLoadSuccess(adView.getView(),
                                new FrameLayout.LayoutParams(convertDpToPx(activity.getApplicationContext(), crackleAd.getWidth()),
                                        convertDpToPx(activity.getApplicationContext(), crackleAd.getHeight()), Gravity.CENTER));

                    }catch (Throwable e) {
                        // A Throwable here is reported through y1.INSTANCE.a and is not passed to
                        // the listener.
                        y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
                    }
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adsError.getCode(), adsError.getMessage());
                }

                @Override
                public void onAdImpression() {
                    // One impression event reports opened and then screen presented.
                    listener.onAdOpened();
                    listener.onAdScreenPresented();
                }
            });

            try {
                // These casts throw on a non-String value. The catch below then skips the rest of
                // this block, including the floor price.
                String adUnitId = (String) adData.getConfiguration().get("adUnitId");
                if (adUnitId != null)
                    adView.setAdUnit(adUnitId);

                //Floor Price, given in cents
                String floorPriceRaw = (String) adData.getConfiguration().get("floorPrice");
                if (floorPriceRaw != null) {
                    // The value is integer cents as text, so "150" becomes 1.5; text such as "1.5"
                    // makes parseInt throw, and no floor is set.
                    double floorPriceDouble = Integer.parseInt(floorPriceRaw) / 100.0;
                    adView.sfp(floorPriceDouble);
                }
            } catch (Throwable e) {
                y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
            }

            try {
                // Test mode is on only when the flag parses to true. A failure here is logged, and
                // the load still goes ahead.
                if (Boolean.parseBoolean(serverParams.isTestAdEnabled()))
                adView.enableTestAd();
            } catch (Throwable e) {
                y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
            }

            adView.loadAd();
        } catch (Throwable t){
            // Throwables from outside the inner blocks, such as view creation or setAdSizes, end
            // the load as NO_FILL with code -1.
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, -1, "Internal Error");
            y1.INSTANCE.a(Log.getStackTraceString(t), "adapter=s2&av=1.2.7.0");
        }
    }

    public final int convertDpToPx(Context context, int dp) {
        // The int cast truncates toward zero.
        return (int)(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void destroyAd(AdData adData) {
        // Does nothing before any load, because a null adView is skipped. Errors from destroy are
        // reported, not rethrown.
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Throwable e) {
            y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
        }
    }
}
