/*
 * Connects the Google Mobile Ads mediation Adapter contract to the Dravivan SDK. initialize passes
 * AdMob's child-directed setting on as a COPPA flag, then asks the ZDravivanInitManager singleton
 * to init and reports the result to AdMob's InitializationCompleteCallback. Each load method
 * repeats that init with the request's own context. Only from the init success callback does it
 * build a fresh format-specific loader for that one request and call loadAd; on init failure it
 * reports an AdError built from the SDK error message. Both version methods report the Dravivan
 * SDK version string parsed into three integers.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.List;

/**
 * Bridges AdMob mediation to the zDravivan SDK. Every entry point runs ZDravivanInitManager init
 * first, and ad loading starts only from its success callback.
 */
public class AdmobAdapter extends Adapter {
    /**
     * Platform tag that BannerAdLoader stores under the "source" key of the local extras it passes
     * to the SDK.
     */
    static final String ADAPTER_PLAT = "admob";
    private static final String TAG = "AdmobAdapter";

    @Override
    public void initialize(Context context, final InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {

        // Runs before the init call, so the COPPA flag reaches DravivanAds ahead of
        // ZDravivanInitManager.init. The list of mediation configurations is never read.
        configureCoppaPrivacy(context);
        ZDravivanInitManager.getInstance().init(context,new InitCallback() {
            @Override
            public void onSuccess() {
                initializationCompleteCallback.onInitializationSucceeded();
            }

            @Override
            public void onError(ComponentError error) {
                // A null error yields an empty message, so AdMob still receives a non-null string.
                String errorMsg = "";
                if(error != null) {
                    errorMsg = error.getMessage();
                }
                initializationCompleteCallback.onInitializationFailed(errorMsg);
            }
        });
    }


    // Passes AdMob's child-directed treatment setting on to the SDK as COPPA flag
    protected void configureCoppaPrivacy(Context context) {

        // Any exception from reading the request configuration or setting the flag is swallowed,
        // so initialize still goes on to the init call.
        try {
            RequestConfiguration configuration = MobileAds.getRequestConfiguration();
            // -1: unspecified, do not set, 0: false, 1: true
            int tagForChildDirectedTreatment = configuration.getTagForChildDirectedTreatment();
            AdLog.getSingleton().LogD("[AdmobAdapter] tagForChildDirectedTreatment = " + tagForChildDirectedTreatment);

            // Only TRUE maps to 1 and FALSE maps to 0, while UNSPECIFIED leaves the SDK's COPPA
            // setting untouched. For example, TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE yields
            // setCoppa(context, 1).
            if(tagForChildDirectedTreatment != RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED) {
                DravivanAds.setCoppa(context, tagForChildDirectedTreatment == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE ? 1 : 0);
            }
        } catch (Exception ignore){
        }

    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionInfo = DravivanAds.getSDKVersion();
        String[] split = versionInfo.split("\\.");
        if(split.length >= 3){
            int major = Integer.parseInt(split[0]);
            int minor = Integer.parseInt(split[1]);
            int patch = Integer.parseInt(split[2]);
            return new VersionInfo(major,minor,patch);
        }else{
            return new VersionInfo(0,0,0);
        }
    }

    @Override
    public VersionInfo getVersionInfo() {
        // Returns the SDK's version, so both version methods report the same three numbers.
        return getSDKVersionInfo();
    }

    @Override
    public void loadBannerAd(final MediationBannerAdConfiguration mediationBannerAdConfiguration, final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        // The loader is created only inside onSuccess, one per request, so a failed init never
        // reaches any loader.
        Context context = mediationBannerAdConfiguration.getContext();
        ZDravivanInitManager.getInstance().init(context,new InitCallback() {
            @Override
            public void onSuccess() {
                new BannerAdLoader(mediationBannerAdConfiguration, mediationAdLoadCallback).loadAd();
            }

            @Override
            public void onError(ComponentError error) {
                String errorMsg = "";
                if(error != null) {
                    errorMsg = error.getMessage();
                }
                // The AdError message is a fixed prefix followed by the SDK error text; a null
                // error leaves nothing after the prefix.
                mediationAdLoadCallback.onFailure(AdmobUtils.createAdError("zDravivan init failed, errorMsg = " + errorMsg));
            }
        });
    }


    @Override
    public void loadInterstitialAd(final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        // Same init-then-load sequence as the banner path, with an InterstitialAdLoader serving
        // the request.
        Context context = mediationInterstitialAdConfiguration.getContext();
        ZDravivanInitManager.getInstance().init(context,new InitCallback() {
            @Override
            public void onSuccess() {
                new InterstitialAdLoader(mediationInterstitialAdConfiguration, mediationAdLoadCallback).loadAd();
            }

            @Override
            public void onError(ComponentError error) {
                String errorMsg = "";
                if(error != null) {
                    errorMsg = error.getMessage();
                }
                mediationAdLoadCallback.onFailure(AdmobUtils.createAdError("zDravivan init failed, errorMsg = " + errorMsg));
            }
        });
    }

    @Override
    public void loadRewardedAd(final MediationRewardedAdConfiguration mediationRewardedAdConfiguration, final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // Same init-then-load sequence, with a RewardedAdLoader serving the request once init
        // succeeds.
        Context context = mediationRewardedAdConfiguration.getContext();
        ZDravivanInitManager.getInstance().init(context,new InitCallback() {
            @Override
            public void onSuccess() {
                new RewardedAdLoader(mediationRewardedAdConfiguration, mediationAdLoadCallback).loadAd();
            }

            @Override
            public void onError(ComponentError error) {
                String errorMsg = "";
                if(error != null) {
                    errorMsg = error.getMessage();
                }
                mediationAdLoadCallback.onFailure(AdmobUtils.createAdError("zDravivan init failed, errorMsg = " + errorMsg));
            }
        });
    }

    @Override
    public void loadNativeAd(final MediationNativeAdConfiguration mediationNativeAdConfiguration, final MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> mediationAdLoadCallback) {
        // Same init-then-load sequence, with a NativeAdLoader serving the request and AdMob
        // expecting a UnifiedNativeAdMapper.
        Context context = mediationNativeAdConfiguration.getContext();
        ZDravivanInitManager.getInstance().init(context,new InitCallback() {
            @Override
            public void onSuccess() {
                new NativeAdLoader(mediationNativeAdConfiguration, mediationAdLoadCallback).loadAd();
            }

            @Override
            public void onError(ComponentError error) {
                String errorMsg = "";
                if(error != null) {
                    errorMsg = error.getMessage();
                }
                mediationAdLoadCallback.onFailure(AdmobUtils.createAdError("zDravivan init failed, errorMsg = " + errorMsg));
            }
        });
    }
}
