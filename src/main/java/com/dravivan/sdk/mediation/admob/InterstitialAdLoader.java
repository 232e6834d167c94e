/*
 * Bridges AdMob's interstitial mediation to InterstitialAd, which loads and shows by a placement
 * id read from AdMob's server parameters. loadAd registers a listener and starts the load. The
 * listener answers AdMob's load callback once, with success or failure, and then drops it. On
 * success AdMob hands back a MediationInterstitialAdCallback, which the listener keeps in
 * currentCallback so that later display, click and close events from InterstitialAd reach AdMob.
 * showAd relies on the placement id and the listener that loadAd stored.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.base.common.ZDravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdLoader implements MediationInterstitialAd {

    private static final String TAG = "AdmobAdapter";
    /**
     * Used only inside loadAd and set to null in its finally block, so each instance is meant to
     * load once.
     */
    private MediationInterstitialAdConfiguration adConfiguration;
    /**
     * Set by the constructor and nulled after the first load outcome, so AdMob hears about a load
     * at most once.
     */
    private MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> adLoadCallback;

    private String adPlacementId;
    private ZDravivanInterstitialAdListener interstitialAdListener;

    public InterstitialAdLoader(MediationInterstitialAdConfiguration adConfiguration,
                                MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> adLoadCallback) {
        this.adConfiguration = adConfiguration;
        this.adLoadCallback = adLoadCallback;
    }

    public void loadAd() {
        try {
            // A missing "parameter" key gives an empty placement id rather than null.
            adPlacementId = adConfiguration.getServerParameters().getString("parameter", "");
            try {
                // Reporting has its own try so that a reporting failure cannot stop the load.
                ZDravivanAds.adapterEventReport("adapter_load", AdmobUtils.getAdTypeDes(2, adPlacementId));
            } catch (Exception e) {
            }
            AdLog.getSingleton().LogD("[AdmobAdapter] loadAd, adPlacementId = " + adPlacementId);
            interstitialAdListener = new ZDravivanInterstitialAdListener() {
                @Override
                public void onAdLoadSuccess(DravivanIds dravivanIds) {
                    super.onAdLoadSuccess(dravivanIds);
                    AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadSuccess, placementId = " + dravivanIds.getUnitId());
                    try {
                        ZDravivanAds.adapterEventReport("adapter_load_success", AdmobUtils.getAdTypeDes(2, dravivanIds.getUnitId(), adLoadCallback == null ? " admobLoadLister is null" : ""));
                    } catch (Exception e) {
                    }
                    if (adLoadCallback != null) {
                        // The callback AdMob returns is stored on the listener, not on the loader,
                        // because the listener is what forwards later display events.
                        currentCallback = adLoadCallback.onSuccess(InterstitialAdLoader.this);
                    }
                    // Cleared even when it was already null, so a repeated load event only logs
                    // and reports.
                    adLoadCallback = null;
                }

                @Override
                public void onAdLoadFailed(DravivanIds zDravivanIds, ComponentError componentError) {
                    super.onAdLoadFailed(zDravivanIds, componentError);
                    AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadFailed, placementId = " + zDravivanIds.getUnitId() + " error = " + componentError);
                    try {
                        ZDravivanAds.adapterEventReport("adapter_load_failed", AdmobUtils.getAdTypeDes(2, zDravivanIds.getUnitId(), (adLoadCallback == null ? " admobLoadLister is null" : "") + componentError));
                    } catch (Exception e) {
                    }
                    if (adLoadCallback != null) {
                        // Only the error message is passed on, not the whole ComponentError.
                        adLoadCallback.onFailure(AdmobUtils.createAdError(componentError.getMessage()));
                    }
                    adLoadCallback = null;
                }
            };
            Map<String, Object> extra = new HashMap<>();
            // Local extras are added after "source", so an extra with the key "source" replaces
            // "admob".
            extra.put("source", "admob");
            extra.putAll(AdmobUtils.readFromLocalExtra(adConfiguration.getMediationExtras()));
            // The listener is registered before the load starts, so the load result has a
            // receiver.
            InterstitialAd.setAdListener(adPlacementId, interstitialAdListener);
            InterstitialAd.loadAd(adPlacementId, extra);
        } catch (Throwable t) {
            try {
                AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadFailed, placementId = " + adPlacementId + " error = " + t.getMessage());
                ZDravivanAds.adapterEventReport("adapter_load_failed", AdmobUtils.getAdTypeDes(2, adPlacementId, (adLoadCallback == null ? " admobLoadLister is null" : "") + t.getMessage()));
                if (adLoadCallback != null) {
                    adLoadCallback.onFailure(AdmobUtils.createAdError(t.getMessage()));
                }
            } catch (Exception e) {
            } finally {
                adLoadCallback = null;
            }
        } finally {
            // Runs on every path, because the configuration is not needed once loading has
            // started.
            adConfiguration = null;
        }
    }

    @Override
    public void showAd(Context context) {
        try {
            AdLog.getSingleton().LogD("[AdmobAdapter] showAd, adPlacementId = " + adPlacementId);
            try {
                ZDravivanAds.adapterEventReport("adapter_show", AdmobUtils.getAdTypeDes(2, adPlacementId));
            } catch (Exception e) {
            }
            // Set again before showing so that this instance's listener gets the display, click
            // and close events for the placement.
            InterstitialAd.setAdListener(adPlacementId, interstitialAdListener);
            InterstitialAd.showAd(adPlacementId);
        } catch (Throwable t) {
        }
    }

    /**
     * Static, so it holds no reference to the loader. The AdMob callback reaches it only through
     * currentCallback.
     */
    private static class ZDravivanInterstitialAdListener extends InterstitialAdListener {
        /**
         * Null until a load succeeds, and null again after a display failure or a close. While it
         * is null, events are reported but not forwarded.
         */
        protected MediationInterstitialAdCallback currentCallback;

        @Override
        public void onAdDisplayed(DravivanIds dravivanIds) {
            super.onAdDisplayed(dravivanIds);
            // The report notes when there is no AdMob callback to forward the impression to.
            ZDravivanAds.adapterEventReport("adapter_imp", AdmobUtils.getAdTypeDes(2, dravivanIds.getUnitId(), currentCallback == null ? " admobLister is null" : ""));
            try {
                if (currentCallback != null) {
                    // AdMob is told the ad opened, and then the impression is recorded.
                    currentCallback.onAdOpened();
                    currentCallback.reportAdImpression();
                }
            } catch (Throwable t) {
            }
        }

        @Override
        public void onAdDisplayFailed(DravivanIds dravivanIds, ComponentError componentError) {
            super.onAdDisplayFailed(dravivanIds, componentError);
            ZDravivanAds.adapterEventReport("adapter_show_failed", AdmobUtils.getAdTypeDes(2, dravivanIds.getUnitId(), (currentCallback == null ? " admobLister is null" : "") + componentError));
            try {
                if (currentCallback != null) {
                    currentCallback.onAdFailedToShow(AdmobUtils.createAdError(componentError));
                }
            } catch (Throwable t) {
            } finally {
                // A failed display ends this ad's life, so no later event is forwarded to AdMob.
                currentCallback = null;
            }
        }

        @Override
        public void onAdClicked(DravivanIds dravivanIds) {
            super.onAdClicked(dravivanIds);
            ZDravivanAds.adapterEventReport("adapter_click", AdmobUtils.getAdTypeDes(2, dravivanIds.getUnitId(), currentCallback == null ? " admobLister is null" : ""));
            try {
                if (currentCallback != null) {
                    currentCallback.reportAdClicked();
                }
            } catch (Throwable t) {
            }
        }

        @Override
        public void onAdClosed(DravivanIds dravivanIds) {
            super.onAdClosed(dravivanIds);
            try {
                if (currentCallback != null) {
                    currentCallback.onAdClosed();
                }
            } catch (Throwable t) {
            } finally {
                // Cleared after a close so that a later event for the same placement does not
                // reach this ad's AdMob callback.
                currentCallback = null;
            }
        }

    }
}
