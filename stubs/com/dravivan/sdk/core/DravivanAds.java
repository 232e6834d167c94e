// Stand-in for the Dravivan network SDK (not served by any registry): init, COPPA flag and SDK version.
// Init answers once, on the main thread: it fails without an app key and succeeds with any other.
package com.dravivan.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.InitConfiguration;
import com.zmaticoo.sdk.flow.model.ComponentError;

public final class DravivanAds {
    /** The SDK build linked in; a host may link another one with setSDKVersion. */
    private static String sdkVersion = "2.0.7";
    private static volatile InitConfiguration configuration;
    private static volatile int coppa = -1;

    private DravivanAds() {}

    public static void init(InitConfiguration config, InitCallback callback) {
        AdInventory.post(() -> {
            if (TextUtils.isEmpty(config.getAppKey())) {
                callback.onError(new ComponentError(ComponentError.NO_APP_KEY));
            } else {
                configuration = config;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return configuration != null;
    }

    /** 1 marks the user as a child under COPPA, 0 as not; -1 until set. */
    public static void setCoppa(Context context, int value) {
        coppa = value;
    }

    public static int getCoppa() {
        return coppa;
    }

    public static String getSDKVersion() {
        return sdkVersion;
    }

    public static void setSDKVersion(String version) {
        sdkVersion = version;
    }

    /** Forgets init and COPPA, as a new app process would. */
    public static void reset() {
        configuration = null;
        coppa = -1;
    }
}
