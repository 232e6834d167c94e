package com.ironsource.adapters.custom.dravivan;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.Map;

/**
 * What the interstitial adapter hands on: adapter event descriptions, load extras and LevelPlay
 * error types.
 */
final class AdUtils {
    /** The network setting, and the load extra, that asks for a muted video. */
    static final String KEY_MUTED = "muted";

    private AdUtils() {
    }

    /** adType: 1 banner, 2 interstitial, 3 rewarded, 4 native. */
    static String getAdTypeDes(int adType, String placementId) {
        return "adType = " + adType + ", placementId = " + placementId;
    }

    /** The description followed by the extra text as it is. */
    static String getAdTypeDes(int adType, String placementId, String extra) {
        return getAdTypeDes(adType, placementId) + extra;
    }

    /** Passes the muted setting on, as a boolean, when the network settings hold one. */
    static void putMutedConfig(AdData adData, Map<String, Object> paramsMap) {
        String muted = adData.getString(KEY_MUTED);
        if (muted != null) {
            paramsMap.put(KEY_MUTED, Boolean.parseBoolean(muted));
        }
    }

    /** No fill stays no fill; any other error, or none, is internal. */
    static AdapterErrorType getErrorType(ComponentError error) {
        return error != null && error.getErrorCode() == ComponentError.NO_FILL
                ? AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL : AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL;
    }
}
