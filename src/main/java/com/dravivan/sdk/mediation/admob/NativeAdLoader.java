/*
 * Bridges AdMob's native mediation to the native loader, using a placement id taken from AdMob's
 * server parameters. loadAd turns AdMob's mute preference and mediation extras into
 * NativeAdOptions, builds a loader with a listener, and starts loading. The listener wraps a
 * loaded NativeAd in a mapper and answers AdMob only when the mapper reports back. The
 * MediationNativeAdCallback that AdMob returns is kept on the mapper, and click and impression
 * events are forwarded through it. Each load outcome nulls the load callback, so AdMob hears it
 * once.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.zmaticoo.sdk.ads.nativead.NativeAd;
import com.zmaticoo.sdk.ads.nativead.NativeAdListener;
import com.zmaticoo.sdk.ads.nativead.NativeAdOptions;
import com.zmaticoo.sdk.ads.nativead.VideoOptions;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.base.common.ZDravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapts AdMob native mediation to the zmaticoo native loader. AdMob's load callback is answered
 * only after the loaded ad has been wrapped in a ZDravivanNativeAdMapper.
 */
public class NativeAdLoader {

    private static final String TAG = "AdmobAdapter";
    /**
     * Read only inside loadAd and cleared in its finally block, so listener code uses the context
     * captured at the start of loadAd.
     */
    private MediationNativeAdConfiguration nativeAdConfiguration;
    /**
     * Answered at most once, because each load outcome sets it to null afterwards.
     */
    private MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback;
    /**
     * Holds AdMob's native callback once a load succeeds. Click and impression events reach AdMob
     * only through it.
     */
    private ZDravivanNativeAdMapper nativeAdMapper;

    /**
     * Assigned from the builder before loadAd is called on it, so the listener can bind it to the
     * mapper.
     */
    private com.zmaticoo.sdk.ads.nativead.NativeAdLoader loader;

    private String adPlacementId;

    public NativeAdLoader(MediationNativeAdConfiguration mediationNativeAdconfiguration,
                          MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> mediationAdLoadCallback) {
        nativeAdConfiguration = mediationNativeAdconfiguration;
        callback = mediationAdLoadCallback;
    }

    public void loadAd() {
        try {
            // Kept in a final local because the configuration field is cleared when loadAd
            // returns, while the listener may need the context later.
            final Context context = nativeAdConfiguration.getContext();
            adPlacementId = nativeAdConfiguration.getServerParameters().getString("parameter", "");
            try {
                ZDravivanAds.adapterEventReport("adapter_load", AdmobUtils.getAdTypeDes(4, adPlacementId));
            } catch (Exception e) {
            }
            AdLog.getSingleton().LogD("[AdmobAdapter] loadNative, adPlacementId = " + adPlacementId);
            // Stays null when AdMob gave no video options, and then no VideoOptions are built.
            Boolean startMuted = null;
            if (nativeAdConfiguration.getNativeAdOptions() != null && nativeAdConfiguration.getNativeAdOptions().getVideoOptions() != null) {
                startMuted = nativeAdConfiguration.getNativeAdOptions().getVideoOptions().getStartMuted();
            }
            Map<String, Object> extra = new HashMap<>();
            extra.put("source", "admob");
            // Local extras are merged after "source", so an entry keyed "source" replaces "admob".
            extra.putAll(AdmobUtils.readFromLocalExtra(nativeAdConfiguration.getMediationExtras()));
            NativeAdOptions.Builder builder = new NativeAdOptions.Builder();
            if (startMuted != null) {
                builder.setVideoOptions(new VideoOptions.Builder().setStartMuted(startMuted).build());
            }
            builder.setExtras(extra);
            NativeAdOptions options = builder.build();
            loader = new com.zmaticoo.sdk.ads.nativead.NativeAdLoader.Builder(adPlacementId).withNativeAdOptions(options).withAdListener(new NativeAdListener() {
                @Override
                public void onAdLoaded(DravivanIds dravivanIds, NativeAd nativeAd) {
                    try {
                        AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadSuccess, placementId = " + dravivanIds.getUnitId());
                        // With no load callback left to answer, the ad is not wrapped at all.
                        if (callback != null) {
                            nativeAdMapper = new ZDravivanNativeAdMapper(context, nativeAd, new ZDravivanNativeAdMapper.Callback() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        // The callback AdMob returns is stored on the mapper for
                                        // the click and impression handlers below.
                                        nativeAdMapper.nativeCallback = callback.onSuccess(nativeAdMapper);
                                        // Reached only if onSuccess returns. callback is still
                                        // non-null at this point, so the report carries no
                                        // missing-listener note.
                                        ZDravivanAds.adapterEventReport("adapter_load_success", AdmobUtils.getAdTypeDes(4, dravivanIds.getUnitId(), callback == null ? " admobLoadLister is null" : ""));
                                    } catch (Exception e) {
                                    } finally {
                                        callback = null;
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (callback != null) {
                                        // The mapper's error gives no detail, so a fixed component
                                        // error code is sent in its place.
                                        callback.onFailure(AdmobUtils.createAdError(new ComponentError(20106)));
                                    }
                                    callback = null;
                                }
                            });
                            // Binding comes after construction, so the mapper gets the loader that
                            // produced this ad.
                            nativeAdMapper.bindLoader(loader);
                        }
                    } catch (Exception e) {
                        // A failure while wrapping the ad is answered with the same fixed error
                        // that onError uses.
                        if (callback != null) {
                            callback.onFailure(AdmobUtils.createAdError(new ComponentError(20106)));
                        }
                        callback = null;
                    }
                }

                @Override
                public void onAdFailedToLoad(DravivanIds dravivanIds, ComponentError componentError) {
                    try {
                        AdLog.getSingleton().LogD("[AdmobAdapter] onAdLoadFailed, placementId = " + dravivanIds.getUnitId() + " error = " + componentError);
                        ZDravivanAds.adapterEventReport("adapter_load_failed", AdmobUtils.getAdTypeDes(4, dravivanIds.getUnitId(), (callback == null ? " admobLoadLister is null" : "") + componentError));
                        if (callback != null) {
                            callback.onFailure(AdmobUtils.createAdError(componentError));
                        }
                    } catch (Exception e) {
                    } finally {
                        callback = null;
                    }
                }

                @Override
                public void onAdClicked(DravivanIds dravivanIds) {
                    try {
                        AdLog.getSingleton().LogD("[AdmobAdapter] onAdClicked, placementId = " + dravivanIds.getUnitId());
                        // Before a successful load both checks fail, so the click is only logged
                        // and reported.
                        if (nativeAdMapper != null && nativeAdMapper.nativeCallback != null) {
                            nativeAdMapper.nativeCallback.reportAdClicked();
                            // A click is also reported to AdMob as the user leaving the
                            // application.
                            nativeAdMapper.nativeCallback.onAdLeftApplication();
                        }
                        ZDravivanAds.adapterEventReport("adapter_click", AdmobUtils.getAdTypeDes(4, dravivanIds.getUnitId()));
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdDisplayed(DravivanIds dravivanIds) {
                    try {
                        if (nativeAdMapper != null && nativeAdMapper.nativeCallback != null) {
                            // Impressions reach AdMob only after the mapper has received AdMob's
                            // callback.
                            nativeAdMapper.nativeCallback.reportAdImpression();
                        }
                        AdLog.getSingleton().LogD("[AdmobAdapter] onAdDisplayed, placementId = " + dravivanIds.getUnitId());
                        ZDravivanAds.adapterEventReport("adapter_imp", AdmobUtils.getAdTypeDes(4, dravivanIds.getUnitId()));
                    } catch (Throwable t) {
                    }
                }

                @Override
                public void onAdDisplayFailed(DravivanIds dravivanIds, ComponentError componentError) {
                    // Display failures are only logged and reported. AdMob is not told.
                    try {
                        AdLog.getSingleton().LogD("[AdmobAdapter] onAdDisplayFailed, placementId = " + dravivanIds.getUnitId() + " error=" + componentError.getMessage());
                        ZDravivanAds.adapterEventReport("adapter_show_failed", AdmobUtils.getAdTypeDes(4, dravivanIds.getUnitId(), componentError.toString()));
                    } catch (Throwable t) {
                    }
                }
            }).build();
            // Results come back through the listener above. loadAd returns nothing to AdMob.
            loader.loadAd();
        } catch (Exception e) {
        } finally {
            // Cleared on every path. By this point the listener's needs have been copied into
            // locals or fields.
            nativeAdConfiguration = null;
        }
    }
}
