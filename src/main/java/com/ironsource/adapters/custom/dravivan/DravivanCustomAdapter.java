/*
 * Initializes the Dravivan SDK when LevelPlay initializes this network and passes the SDK's
 * outcome to LevelPlay's init listener, converting a null error into a reportable failure.
 */
package com.ironsource.adapters.custom.dravivan;

import android.content.Context;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.InitCallback;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

/**
 * Network adapter that LevelPlay creates by name. Init starts the Dravivan SDK with the app key
 * from the network settings and tells the SDK that LevelPlay is the source.
 */
public class DravivanCustomAdapter extends BaseAdapter {
    public static final String KEY_APP_KEY = "app_key";

    @Override
    public void init(AdData adData, Context context, NetworkInitializationListener listener) {
        // A null AdData still goes through init, with a null app key.
        String appKey = adData == null ? null : adData.getString(KEY_APP_KEY);
        AdLog.getSingleton().LogD("[IronSource] init, appKey = " + appKey);
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("source", "ironsource");
        // SDK logging is on only in debug builds of the adapter.
        DravivanAds.init(new InitConfiguration.Builder()
                .appKey(appKey).logEnable(BuildConfig.DEBUG).localExtra(localExtra)
                .build(), new InitCallback() {
            @Override
            public void onSuccess() {
                listener.onInitSuccess();
            }

            @Override
            public void onError(ComponentError error) {
                // A null error is reported as code 0 with an empty message, so LevelPlay still
                // hears a failure.
                listener.onInitFailed(error == null ? 0 : error.getErrorCode(), error == null ? "" : error.getMessage());
            }
        });
    }

    @Override
    public String getNetworkSDKVersion() {
        // Read from the SDK on each call and reported to LevelPlay as the network SDK version.
        return DravivanAds.getSDKVersion();
    }

    @Override
    public String getAdapterVersion() {
        return BuildConfig.ADAPTER_VERSION;
    }
}
