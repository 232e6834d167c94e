/*
 * Serves one AdMob banner request with a Dravivan BannerAd, and acts as the MediationBannerAd that
 * hands AdMob the view. loadAd reads the placement id and extras from the AdMob configuration,
 * builds the banner options, attaches a listener and starts the load. The listener answers AdMob's
 * load callback once, on ready or on failure. On ready it keeps the returned
 * MediationBannerAdCallback so that later click, impression and close events can be forwarded.
 * Each SDK event is also logged and reported through ZDravivanAds.adapterEventReport, with a
 * suffix added when the matching AdMob callback is absent.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.base.common.ZDravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads one zDravivan banner for one AdMob request and hands AdMob the view. Each instance serves a
 * single loadAd call.
 */
public class BannerAdLoader implements MediationBannerAd {
    private static final String TAG = "AdmobAdapter";
    /**
     * Created in loadAd and returned by getView. It stays null if loadAd has not run or threw
     * before construction.
     */
    private BannerAd adView;
    /**
     * Held only until loadAd finishes, since its finally clause clears it.
     */
    private MediationBannerAdConfiguration mediationBannerAdConfiguration;

    /**
     * Cleared after the first ready or failed event, so AdMob's load callback is answered at most
     * once.
     */
    private MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;

    public BannerAdLoader(MediationBannerAdConfiguration mediationBannerAdConfiguration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        this.mediationBannerAdConfiguration = mediationBannerAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        try{
            Context context = mediationBannerAdConfiguration.getContext();

            // The AdMob server parameter "parameter" carries the Dravivan placement id; when
            // absent, the id is the empty string.
            String adPlacementId = mediationBannerAdConfiguration.getServerParameters().getString("parameter", "");
            AdLog.getSingleton().LogD("[AdmobAdapter] loadBannerAd, adPlacementId = " + adPlacementId);

            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("source", AdmobAdapter.ADAPTER_PLAT);

            boolean canCloseAd = false;

            Bundle bundle = mediationBannerAdConfiguration.getMediationExtras();
            if(bundle != null) {
                // getBoolean returns false when the key is absent, so closing stays off unless the
                // mediation extras set can_close_ad to true.
                canCloseAd = bundle.getBoolean("can_close_ad");
            }
            // putAll runs after "source" is set, so a "source" key in the returned map would
            // replace "admob".
            localExtra.putAll(AdmobUtils.readFromLocalExtra(bundle));

            BannerAdOptions bannerAdOptions = new BannerAdOptions.Builder(adPlacementId).setCanCloseAd(canCloseAd).build();

            adView = new BannerAd(context, bannerAdOptions);

            // Attached before loadAd, so no load event can arrive before a listener exists. The
            // anonymous subclass reaches the loader's fields through BannerAdLoader.this, because
            // the nested listener class is static.
            adView.setAdListener(new ZDravivanBannerAdListener() {
                @Override
                public void onBannerAdReady(DravivanIds adInfo, View view) {
                    try{
                        if(mediationAdLoadCallback != null) {
                            // onSuccess returns the callback for later lifecycle events, and
                            // storing it in the inherited field is what lets the click, show and
                            // close handlers forward to AdMob.
                            bannerAdCallback = mediationAdLoadCallback.onSuccess(BannerAdLoader.this);
                        }
                        AdLog.getSingleton().LogD("[AdmobAdapter] onBannerAdReady, placementId = "+adInfo.getUnitId());

                        String log = "";
                        // Checked after onSuccess, so the suffix appears only when an earlier
                        // ready or failed event has already cleared the callback.
                        if(mediationAdLoadCallback == null) {
                            log = " admobLister is null";
                        }

                        ZDravivanAds.adapterEventReport("adapter_load_success",AdmobUtils.getAdTypeDes(1, adInfo.getUnitId(), log));
                    }catch (Exception ignore){
                    }finally {
                        // Clearing in finally, even when onSuccess or reporting throws, keeps a
                        // second ready or failed event from calling AdMob again.
                        mediationAdLoadCallback = null;
                    }
                }

                @Override
                public void onBannerAdFailed(DravivanIds adInfo, ComponentError error) {
                    try{
                        if(mediationAdLoadCallback != null) {
                            mediationAdLoadCallback.onFailure(AdmobUtils.createAdError(error));
                        }
                        AdLog.getSingleton().LogD("[AdmobAdapter] onBannerAdFailed, placementId = "+adInfo.getUnitId() +"  error = " + error);
                        String log = "";
                        if(mediationAdLoadCallback == null) {
                            log = " admobLister is null";
                        }
                        // The error's string form is appended after any null-callback suffix.
                        ZDravivanAds.adapterEventReport("adapter_load_failed",AdmobUtils.getAdTypeDes(1, adInfo.getUnitId(), log + error));
                    }catch (Exception ignore){
                    }finally {
                        mediationAdLoadCallback = null;
                    }
                }
            });
            // set your local extra parameters to the ad SDK
            adView.setLocalExtra(localExtra);
            // load the ad using the ad sdk
            adView.loadAd();

            // Reported only after adView.loadAd() returns, so an exception earlier in this method
            // also skips this report.
            ZDravivanAds.adapterEventReport("adapter_load",AdmobUtils.getAdTypeDes(1, adPlacementId));
        }catch (Exception ignore){
        }finally {
            // Clearing the configuration makes the instance single-use: a repeat loadAd call
            // throws at getContext and ends in the empty catch.
            mediationBannerAdConfiguration = null;
        }
    }

    @Override
    public View getView() {
        // return the view that loads the ad
        return adView;
    }

    private static class ZDravivanBannerAdListener extends BannerAdListener {

        /**
         * Set only by the ready handler in loadAd. Until then, click and show events are reported
         * but not forwarded to AdMob.
         */
        protected MediationBannerAdCallback bannerAdCallback;

        @Override
        public void onBannerAdClicked(DravivanIds adInfo) {
            try{
                // Each click reaches AdMob as reportAdClicked, then onAdOpened, then
                // onAdLeftApplication, in that order.
                if(bannerAdCallback != null) {
                    // Reports that an ad click has occurred.
                    bannerAdCallback.reportAdClicked();
                    bannerAdCallback.onAdOpened();
                    bannerAdCallback.onAdLeftApplication();
                }
                AdLog.getSingleton().LogD("[AdmobAdapter] onBannerAdClicked, placementId = "+adInfo.getUnitId());

                String log = "";
                if(bannerAdCallback == null) {
                    log = " admobLister is null";
                }

                ZDravivanAds.adapterEventReport("adapter_click",AdmobUtils.getAdTypeDes(1, adInfo.getUnitId(), log));
            }catch (Exception ignore){
            }
        }

        @Override
        public void onBannerAdShow(DravivanIds adInfo) {
            try{
                // Each SDK show event becomes one AdMob impression report once the callback is
                // stored.
                if(bannerAdCallback != null) {
                    bannerAdCallback.reportAdImpression();
                }
                AdLog.getSingleton().LogD("[AdmobAdapter] onBannerAdShow, placementId = "+adInfo.getUnitId());

                String log = "";
                if(bannerAdCallback == null) {
                    log = " admobLister is null";
                }

                ZDravivanAds.adapterEventReport("adapter_imp",AdmobUtils.getAdTypeDes(1, adInfo.getUnitId(), log));
            }catch (Exception ignore){
            }
        }

        @Override
        public void onBannerAdShowFailed(DravivanIds dravivanIds, ComponentError componentError) {
            try{
                // Show failures are only logged and reported, and nothing is forwarded to AdMob.
                AdLog.getSingleton().LogD("[AdmobAdapter] onBannerAdShowFailed, placementId = "+dravivanIds.getUnitId() + " error=" + componentError);
                ZDravivanAds.adapterEventReport("adapter_show_failed", AdmobUtils.getAdTypeDes(1, dravivanIds.getUnitId(), componentError.toString()));
            }catch (Exception ignore){
            }
        }

        @Override
        public void onBannerAdClosed(DravivanIds adInfo) {
            AdLog.getSingleton().LogD("[AdmobAdapter] onBannerAdClosed, placementId = "+adInfo.getUnitId());
            // The close reaches AdMob only after a successful load has stored the callback.
            if(bannerAdCallback != null) {
                bannerAdCallback.onAdClosed();
            }
        }
    }

}
