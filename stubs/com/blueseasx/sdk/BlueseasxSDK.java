// Stand-in for the BlueSea ads SDK (not served by any registry): init with an app id, and loads answered from the
// apps and placements published to this stand-in's ad server.
package com.blueseasx.sdk;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BlueseasxSDK {
    public static final int ERROR_UNKNOWN_APP = 401;
    public static final int ERROR_NOT_INITIALIZED = 402;
    public static final int ERROR_NO_FILL = 204;

    /** The ad server: each known app id with the placements it holds an ad for. */
    private static final Map<String, Set<String>> SERVER = new HashMap<>();
    /** The placements of the initialized app; null until init succeeds. */
    private static Set<String> placements;

    private BlueseasxSDK() {
    }

    public interface OnInitListener {
        void onInitialized();

        void onInitFailed(int code, String message);
    }

    /** Stand-in for the ad server's side: makes the app known and gives each placement an ad. */
    public static synchronized void publish(String appId, String... placementIds) {
        SERVER.computeIfAbsent(appId, k -> new HashSet<>()).addAll(Arrays.asList(placementIds));
    }

    public static synchronized boolean isInitialized() {
        return placements != null;
    }

    public static void init(Context context, String appId, OnInitListener listener) {
        Set<String> app;
        synchronized (BlueseasxSDK.class) {
            app = SERVER.get(appId);
            if (app != null) {
                placements = app;
            }
        }
        if (app == null) {
            listener.onInitFailed(ERROR_UNKNOWN_APP, "unknown app id " + appId);
        } else {
            listener.onInitialized();
        }
    }

    public static String getVersionName() {
        return "1.5.0";
    }

    public static void loadInterstitialAd(String placementId, MediationInfo info, AdLoadCallback<InterstitialAd> callback) {
        AdError error = checkFill(placementId);
        if (error != null) {
            callback.onAdLoadError(error);
        } else {
            callback.onAdLoaded(new InterstitialAd());
        }
    }

    public static void loadRewordVideoAd(String placementId, MediationInfo info, AdLoadCallback<RewardVideoAd> callback) {
        AdError error = checkFill(placementId);
        if (error != null) {
            callback.onAdLoadError(error);
        } else {
            callback.onAdLoaded(new RewardVideoAd());
        }
    }

    /** Null when the placement has an ad, else why not. */
    static synchronized AdError checkFill(String placementId) {
        if (placements == null) {
            return new AdError(ERROR_NOT_INITIALIZED, "SDK not initialized");
        }
        return placements.contains(placementId) ? null : new AdError(ERROR_NO_FILL, "no ad for placement " + placementId);
    }
}
