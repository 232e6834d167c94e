/*
 * Bridges the Dravivan rewarded video SDK to AdMob's mediation rewarded-ad interface. loadAd reads
 * the placement id, registers a listener and starts the SDK load. The listener reports the load
 * result to the AdMob load callback and then clears it, so AdMob hears about the load only once.
 * On success, the MediationRewardedAdCallback that AdMob returns is stored in the listener, which
 * then forwards show, video, reward, click and close events. showAd reuses the placement id and
 * listener that loadAd stored.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.zmaticoo.sdk.ads.rewardads.DravivanRewardInfo;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.base.common.ZDravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance holds the state of a single load: the configuration and the load callback are
 * dropped once the load outcome is known.
 */
public class RewardedAdLoader implements MediationRewardedAd {
    private String adPlacementId;
    private MediationRewardedAdConfiguration mediationRewardedAdConfiguration;
    /**
     * Set to null after the first success or failure is passed on, on every path, so AdMob gets at
     * most one of onSuccess or onFailure.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback;
    private static final String TAG = "AdmobAdapter";
    /**
     * Created in loadAd. After a successful load it holds AdMob's show-side callback, and showAd
     * registers it again.
     */
    private ZDravivanRewardedVideoListener videoListener;

    public RewardedAdLoader(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        this.mediationRewardedAdConfiguration = mediationRewardedAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        try {
            // The id comes from the server parameter "parameter". A missing key yields the empty
            // string.
            adPlacementId = mediationRewardedAdConfiguration.getServerParameters().getString("parameter", "");

            // Reporting is wrapped on its own so that a reporting failure cannot stop the load.
            try {
                ZDravivanAds.adapterEventReport("adapter_load", AdmobUtils.getAdTypeDes(3,adPlacementId));
            } catch (Exception e) {
            }

            AdLog.getSingleton().LogD("[" + TAG + "] loadReward, adPlacementId = " + adPlacementId);

            videoListener = new ZDravivanRewardedVideoListener() {
                @Override
                public void onRewardedVideoAdLoadFailed(DravivanIds ids, ComponentError componentError) {
                    AdLog.getSingleton().LogD("["+ TAG + "] onAdLoadFailed, placementId = " + ids.getUnitId() + " error = " + componentError);
                    try{
                        // If the AdMob callback is already gone, a note saying so goes in front of
                        // the error text in the report.
                        ZDravivanAds.adapterEventReport("adapter_load_failed", AdmobUtils.getAdTypeDes(3,ids.getUnitId(), (mediationAdLoadCallback == null ? " admobLoadLister is null" : "") + componentError));
                    }catch (Exception e){}

                    if (mediationAdLoadCallback != null) {
                        mediationAdLoadCallback.onFailure(AdmobUtils.createAdError(componentError));
                    }
                    // After this, any later load event still logs and reports, but nothing reaches
                    // AdMob.
                    mediationAdLoadCallback = null;
                }

                @Override
                public void onRewardedVideoAdLoadSuccess(DravivanIds ids) {
                    AdLog.getSingleton().LogD("["+ TAG + "] onAdLoadSuccess, placementId = " + ids.getUnitId());

                    try{
                        ZDravivanAds.adapterEventReport("adapter_load_success", AdmobUtils.getAdTypeDes(3,ids.getUnitId(), mediationAdLoadCallback == null ? " admobLoadLister is null" : ""));
                    }catch (Exception exception){}
                    if (mediationAdLoadCallback != null) {
                        // onSuccess returns the callback AdMob expects show events on. Assigning
                        // it here fills the rewardedAdCallback field that this listener inherits,
                        // which is how the show-side handlers below get it.
                        rewardedAdCallback = mediationAdLoadCallback.onSuccess(RewardedAdLoader.this);
                    }
                    mediationAdLoadCallback = null;
                }
            };
            // The listener is registered before the load starts so that it can receive the load
            // events.
            RewardedVideoAd.setAdListener(adPlacementId, videoListener);
            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("source", "admob");
            // "source" is put in first, so a "source" entry from the mediation extras replaces
            // "admob".
            localExtra.putAll(AdmobUtils.readFromLocalExtra(mediationRewardedAdConfiguration.getMediationExtras()));
            RewardedVideoAd.loadAd(adPlacementId, localExtra);
        } catch (Throwable t) {
            try {
                AdLog.getSingleton().LogD("[" + TAG + "] onAdLoadFailed, placementId = " + adPlacementId + " error = " + t.getMessage());
                ZDravivanAds.adapterEventReport("adapter_load_failed", AdmobUtils.getAdTypeDes(3,adPlacementId, (mediationAdLoadCallback == null ? " admobLoadLister is null" : "") + t.getMessage()));
                if (mediationAdLoadCallback != null) {
                    mediationAdLoadCallback.onFailure(AdmobUtils.createAdError(t.getMessage()));
                }
            } catch (Exception e) {
            } finally {
                mediationAdLoadCallback = null;
            }
        } finally {
            // Runs on every exit path, including failures, because only loadAd reads the
            // configuration.
            mediationRewardedAdConfiguration = null;
        }
    }

    @Override
    public void showAd(Context context) {
        try {
            AdLog.getSingleton().LogD("[" + TAG + "] showAd, adPlacementId = " + adPlacementId);
            try {
                ZDravivanAds.adapterEventReport("adapter_show", AdmobUtils.getAdTypeDes(3,adPlacementId));
            }catch (Exception exception){}
            RewardedVideoAd.setAdListener(adPlacementId, videoListener);
            RewardedVideoAd.showAd(adPlacementId); // 先设置监听器再调用showAd()
        } catch (Throwable error) {
            // ignore
        }
    }

    /**
     * Forwards SDK show-side events to rewardedAdCallback. Every handler null-checks the callback,
     * so events that arrive before a successful load, or after a close or show failure, are only
     * logged.
     */
    private static class ZDravivanRewardedVideoListener extends RewardedVideoListener {
        /**
         * Set by the load-success handler and cleared on close or show failure, which ends
         * forwarding.
         */
        protected MediationRewardedAdCallback rewardedAdCallback;

        @Override
        public void onRewardedVideoAdClosed(DravivanIds ad) {
            AdLog.getSingleton().LogD("[" + TAG + "] onRewardedVideoAdClosed, adPlacementId = " + ad.getUnitId());
            try {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdClosed();
                }
            } catch (Throwable error) {

            } finally {
                // The callback is cleared in finally, so it is dropped even when AdMob's
                // onAdClosed throws.
                rewardedAdCallback = null;
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(DravivanIds ad, ComponentError componentError) {
            AdLog.getSingleton().LogD("[" + TAG + "] onRewardedVideoAdShowFailed, adPlacementId = " + ad.getUnitId() + " error=" + componentError);

            // The report runs before the callback is cleared, so its text records whether AdMob
            // was still listening.
            ZDravivanAds.adapterEventReport("adapter_show_failed", AdmobUtils.getAdTypeDes(3,ad.getUnitId(), (rewardedAdCallback == null ? " admobLister is null" : "") + componentError));

            try {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdFailedToShow(AdmobUtils.createAdError(componentError));
                }
            } catch (Throwable error) {

            } finally {
                rewardedAdCallback = null;
            }
        }

        @Override
        public void onRewardedVideoAdShowed(DravivanIds ad) {
            AdLog.getSingleton().LogD("[" + TAG + "] onRewardedVideoAdShowed, adPlacementId = " + ad.getUnitId());

            ZDravivanAds.adapterEventReport("adapter_imp", AdmobUtils.getAdTypeDes(3,ad.getUnitId(), rewardedAdCallback == null ? " admobLister is null" : ""));
            try {
                if (rewardedAdCallback != null) {
                    // AdMob counts the impression only through reportAdImpression, which is sent
                    // together with onAdOpened when the SDK reports that the ad showed.
                    rewardedAdCallback.onAdOpened();
                    rewardedAdCallback.reportAdImpression();
                }
            } catch (Throwable error) {
                // ignore
            }
        }

        @Override
        public void onRewardedVideoAdStarted(DravivanIds ad) {
            AdLog.getSingleton().LogD("[" + TAG + "] onRewardedVideoAdStarted, adPlacementId = " + ad.getUnitId());
            try {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onVideoStart();
                }
            } catch (Throwable error) {
                // ignore
            }
        }

        @Override
        public void onRewardedVideoAdCompleted(DravivanIds ad) {
            AdLog.getSingleton().LogD("[" + TAG + "] onRewardedVideoAdCompleted, adPlacementId = " + ad.getUnitId());
            try {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onVideoComplete();
                }
            } catch (Throwable error) {
                // ignore
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(DravivanIds ad, DravivanRewardInfo rewardInfo) {
            AdLog.getSingleton().LogD("[" + TAG + "] onRewardedVideoAdRewarded, adPlacementId = " + ad.getUnitId() + " rewardInfo=" + rewardInfo);
            try {
                if (rewardedAdCallback != null) {
                    // The SDK's rewardInfo is only logged. AdMob always receives
                    // RewardItem.DEFAULT_REWARD.
                    rewardedAdCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
                }
            } catch (Throwable error) {
                // ignore
            }
        }

        @Override
        public void onRewardedVideoAdClicked(DravivanIds ad) {
            AdLog.getSingleton().LogD("[" + TAG + "] onRewardedVideoAdClicked, adPlacementId = " + ad.getUnitId());
            ZDravivanAds.adapterEventReport("adapter_click", AdmobUtils.getAdTypeDes(3,ad.getUnitId(), rewardedAdCallback == null ? " admobLister is null" : ""));
            try {
                if (rewardedAdCallback != null) {
                    // Clicks reach AdMob through reportAdClicked.
                    rewardedAdCallback.reportAdClicked();
                }
            } catch (Throwable error) {
                // ignore
            }
        }
    }
}
