/*
 * Connects a Dravivan interstitial placement to the mediation layer, using the placement_id from
 * AdData as the key for every static InterstitialAd call. loadAd and showAd each send an adapter
 * event report, register a SimpleInterstitialAdListener wrapping the given mediation listener for
 * that placement, and then load or show. isAdAvailable asks the SDK for readiness and disposeAd
 * destroys the placement. Loading passes a parameter map naming the mediation source plus mute
 * settings. The placement is also destroyed once its ad closes, so no adapter-side ad state is
 * kept between calls.
 */
package com.ironsource.adapters.custom.dravivan;

import android.app.Activity;
import android.text.TextUtils;

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.base.common.ZDravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

public class DravivanCustomInterstitial extends BaseInterstitial<DravivanCustomAdapter> {
    private static final String TAG = "IronsourceAdapter";

    public DravivanCustomInterstitial(NetworkSettings networkSettings) {
        super(networkSettings);
    }

    @Override
    public void loadAd(AdData adData, Activity activity, InterstitialAdListener listener) {
        // Each method reads the same key, so load, show, availability and dispose all address one
        // placement.
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Interstitial] loadAd, placementId = " + placementID);
        ZDravivanAds.adapterEventReport("adapter_load", AdUtils.getAdTypeDes(2, placementID));
        // The wrapper is registered before loading so load callbacks reach this listener; with a
        // null listener nothing is registered here.
        if (listener != null) {
            InterstitialAd.setAdListener(placementID, new SimpleInterstitialAdListener(listener));
        }

        // The map tags the request with the mediation source, and AdUtils adds mute settings read
        // from adData.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("source", "ironsource");
        AdUtils.putMutedConfig(adData, paramsMap);

        InterstitialAd.loadAd(placementID, paramsMap);
    }

    @Override
    public void showAd(AdData adData, InterstitialAdListener listener) {
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Interstitial] showAd, placementId = " + placementID);
        ZDravivanAds.adapterEventReport("adapter_show", AdUtils.getAdTypeDes(2, placementID));
        // Registering again at show time routes display, click and close callbacks to the listener
        // passed to showAd, which may differ from the load-time one.
        if (listener != null) {
            InterstitialAd.setAdListener(placementID, new SimpleInterstitialAdListener(listener));
        }
        InterstitialAd.showAd(placementID);
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        String placementID = adData.getString("placement_id");
        // Readiness comes straight from the SDK for this placement; the adapter keeps no state of
        // its own.
        boolean isReady = InterstitialAd.isReady(placementID);
        AdLog.getSingleton().LogD("[IronSource_Interstitial] isAdAvailable, placementId = " + placementID + "  isReady = " + isReady);
        return isReady;
    }

    @Override
    public void disposeAd(AdData adData) {
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Interstitial] disposeAd, placementId = " + placementID);
        // isEmpty is true for null as well as "", so a missing placement_id skips destroy.
        if (!TextUtils.isEmpty(placementID)) {
            InterstitialAd.destroy(placementID);
        }
    }

    /**
     * Bridges Dravivan callbacks to the mediation listener. Each callback except close sends an
     * adapter event report even when the mediation listener is null, and marks that case in the
     * extras message. Any throwable from the mediation listener is swallowed.
     */
    private static class SimpleInterstitialAdListener extends com.dravivan.sdk.ad.interstitial.InterstitialAdListener {
        /**
         * May be null; every callback checks it before forwarding, and the report paths mark the
         * null case.
         */
        private InterstitialAdListener adapterListener;

        public SimpleInterstitialAdListener(InterstitialAdListener adapterListener) {
            this.adapterListener = adapterListener;
        }

        @Override
        public void onAdLoadSuccess(DravivanIds ids) {
            // Every callback runs the base listener's method first, then logs, reports and
            // forwards.
            super.onAdLoadSuccess(ids);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdLoadSuccess, placementId = " + ids.getUnitId());
            String extrasMessage = "";
            if (adapterListener == null) {
                extrasMessage = " IronSourceLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_load_success", AdUtils.getAdTypeDes(2, ids.getUnitId(), extrasMessage));
            try {
                if (adapterListener != null) {
                    this.adapterListener.onAdLoadSuccess();
                }
            } catch (Throwable ignored) {
            }

        }

        @Override
        public void onAdLoadFailed(DravivanIds ids, ComponentError error) {
            super.onAdLoadFailed(ids, error);
            // A null error is forwarded as code 0 with an empty message, while getErrorType still
            // receives the null error itself.
            int errorCode = 0;
            String errorMsg = "";
            if (error != null) {
                errorCode = error.getErrorCode();
                errorMsg = error.getMessage();
            }
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdLoadFailed, placementId = " + ids.getUnitId() + " error = " + error);
            String extrasMessage = "";
            if (adapterListener == null) {
                extrasMessage = " IronSourceLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_load_failed", AdUtils.getAdTypeDes(2, ids.getUnitId(), extrasMessage));
            try {
                if (adapterListener != null) {
                    this.adapterListener.onAdLoadFailed(AdUtils.getErrorType(error), errorCode, errorMsg);
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onAdDisplayed(DravivanIds ids) {
            super.onAdDisplayed(ids);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdDisplayed, placementId = " + ids.getUnitId());
            String extrasMessage = "";
            if (adapterListener == null) {
                extrasMessage = " IronSourceLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_imp", AdUtils.getAdTypeDes(2, ids.getUnitId(), extrasMessage));
            try {
                if (adapterListener != null) {
                    // One display callback becomes two mediation events, opened then show success,
                    // in that order.
                    this.adapterListener.onAdOpened();
                    this.adapterListener.onAdShowSuccess();
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onAdDisplayFailed(DravivanIds ids, ComponentError error) {
            super.onAdDisplayFailed(ids, error);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdDisplayFailed, placementId = " + ids.getUnitId() + " error = " + error);
            // Same defaults as load failure: code 0 and an empty message when no error is
            // supplied.
            int errorCode = 0;
            String errorMsg = "";
            if (error != null) {
                errorCode = error.getErrorCode();
                errorMsg = error.getMessage();
            }
            String extrasMessage = "";
            if (adapterListener == null) {
                extrasMessage = " IronSourceLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_show_failed", AdUtils.getAdTypeDes(2, ids.getUnitId(), extrasMessage));

            try {
                if (adapterListener != null) {
                    // Show failures pass only code and message, with no error type as load
                    // failures have.
                    this.adapterListener.onAdShowFailed(errorCode, errorMsg);
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onAdClicked(DravivanIds ids) {
            super.onAdClicked(ids);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdClicked, placementId = " + ids.getUnitId());
            String extrasMessage = "";
            if (adapterListener == null) {
                extrasMessage = " IronSourceLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_click", AdUtils.getAdTypeDes(2, ids.getUnitId(), extrasMessage));
            try {
                if (adapterListener != null) {
                    this.adapterListener.onAdClicked();
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onAdClosed(DravivanIds ids) {
            super.onAdClosed(ids);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdClosed, placementId = " + ids.getUnitId());
            // The listener hears the close before the placement's ad is destroyed, and the destroy
            // is skipped when the unit id is null or empty.
            try {
                if (adapterListener != null) {
                    this.adapterListener.onAdClosed();
                }
                if (ids != null && !TextUtils.isEmpty(ids.getUnitId())) {
                    InterstitialAd.destroy(ids.getUnitId());
                }
            } catch (Throwable ignored) {
            }
        }

    }

}
