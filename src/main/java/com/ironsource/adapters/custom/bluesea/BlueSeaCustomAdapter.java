/*
 * Initializes the BlueSea SDK for LevelPlay and reports the outcome to the mediation listener. Ad
 * settings are read from AdData by the keys declared here, and the banner and interstitial classes
 * use the same placement key and MEDIATION_INFO. The adapter version string appears both in
 * MEDIATION_INFO and in getAdapterVersion, so the two must be changed together.
 */
package com.ironsource.adapters.custom.bluesea;

import android.content.Context;
import android.text.TextUtils;

import com.blueseasx.sdk.BlueseasxSDK;
import com.blueseasx.sdk.MediationInfo;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.unity3d.mediation.LevelPlay;

public class BlueSeaCustomAdapter extends BaseAdapter {
    /**
     * Adapter Keys Definitions
     */
    public static final String KEY_SLOT_ID = "placement_id";
    public static final String KEY_APP_ID = "app_id";
    /**
     * Built once, when the class loads, from the LevelPlay SDK version; the banner and
     * interstitial attach it to every load request.
     */
    public static final MediationInfo MEDIATION_INFO = new MediationInfo("levelplay_custom", LevelPlay.getSdkVersion(), "1.5.0.0");

    /**
     * Initialize the network SDK with needed keys
     */
    @Override
    public void init(final AdData adData, Context context, final NetworkInitializationListener networkInitializationListener) {
        // If the SDK is already initialized, success is reported at once and the app id is not
        // read or checked.
        if (BlueseasxSDK.isInitialized()) {
            if (networkInitializationListener != null) {
                networkInitializationListener.onInitSuccess();
            }
        } else {
            String appID = adData.getString(KEY_APP_ID);
            // TextUtils.isEmpty treats both a null and an empty app id as missing, so either one
            // fails without calling the SDK.
            if (!TextUtils.isEmpty(appID)) {
                BlueseasxSDK.init(context, appID, new BlueseasxSDK.OnInitListener() {
                    @Override
                    public void onInitialized() {
                        if (networkInitializationListener != null) {
                            networkInitializationListener.onInitSuccess();
                        }
                    }

                    @Override
                    public void onInitFailed(int code, String message) {
                        if (networkInitializationListener != null) {
                            // Both failure paths report code 1002; this one adds the SDK's own
                            // code and message to the text.
                            networkInitializationListener.onInitFailed(1002, "init failed, code=" + code + ", message=" + message);
                        }
                    }
                });
            } else {
                if (networkInitializationListener != null) {
                    networkInitializationListener.onInitFailed(1002, "Missing required app id.");
                }
            }
        }
    }

    // ************** SDK getters ************

    /**
     * Retrieves the current version of the 3rd Party SDK.<br>
     *
     * @return the current version of the 3rd Party SDK.
     */
    @Override
    public String getNetworkSDKVersion() {
        return BlueseasxSDK.getVersionName();
    }

    /**
     * Retrieves the current version of the custom network adapter.<br>
     *
     * @return the current version of the custom network adapter.
     */
    @Override
    public String getAdapterVersion() {
        return "1.5.0.0";
    }
}
