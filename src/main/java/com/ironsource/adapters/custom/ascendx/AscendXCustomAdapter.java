package com.ironsource.adapters.custom.ascendx;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

/**
 * Network adapter that LevelPlay creates by name. The ad source needs no set-up, so init succeeds
 * at once.
 */
public class AscendXCustomAdapter extends BaseAdapter {

    @Override
    public void init(AdData adData, Context context, NetworkInitializationListener listener) {
        if (listener != null) {
            listener.onInitSuccess();
        }
    }

    /**
     * The ads come through LevelPlay's own SDK, so its version is the network SDK version.
     */
    @Override
    public String getNetworkSDKVersion() {
        return Utils.getLevelPlaySdkVersion();
    }

    @Override
    public String getAdapterVersion() {
        return BuildConfig.ADAPTER_VERSION;
    }
}
