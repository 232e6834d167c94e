package com.dravivan.sdk.mediation.admob;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds what the loaders hand on: AdMob errors, the descriptions of adapter events, and the local
 * extras passed to the SDK.
 */
final class AdmobUtils {
    /** The domain of every error this adapter gives AdMob. */
    static final String ERROR_DOMAIN = BuildConfig.LIBRARY_PACKAGE_NAME;
    /** The code of an error the adapter finds itself, such as a failed init. */
    static final int ERROR_CODE_ADAPTER = 0;

    private AdmobUtils() {
    }

    static AdError createAdError(String message) {
        return new AdError(ERROR_CODE_ADAPTER, message, ERROR_DOMAIN);
    }

    /** Keeps the SDK's code and message; a null error becomes an adapter error. */
    static AdError createAdError(ComponentError error) {
        if (error == null) {
            return createAdError("unknown error");
        }
        return new AdError(error.getErrorCode(), error.getMessage(), ERROR_DOMAIN);
    }

    /** adType: 1 banner, 2 interstitial, 3 rewarded, 4 native. */
    static String getAdTypeDes(int adType, String placementId) {
        String[] names = {"banner", "interstitial", "rewarded", "native"};
        String type = adType >= 1 && adType <= names.length ? names[adType - 1] : "adType " + adType;
        return type + ", placementId = " + placementId;
    }

    static String getAdTypeDes(int adType, String placementId, String extra) {
        String des = getAdTypeDes(adType, placementId);
        return TextUtils.isEmpty(extra) ? des : des + ", " + extra.trim();
    }

    /** Copies AdMob's mediation extras into the SDK's local extras; no extras give an empty map. */
    static Map<String, Object> readFromLocalExtra(Bundle extras) {
        Map<String, Object> localExtra = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                localExtra.put(key, extras.get(key));
            }
        }
        return localExtra;
    }
}
