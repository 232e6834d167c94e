// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): the network adapter that LevelPlay creates by name and initializes once.
package com.ironsource.mediationsdk.adunit.adapter;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

public abstract class BaseAdapter {

    public abstract void init(AdData adData, Context context, NetworkInitializationListener listener);

    public abstract String getNetworkSDKVersion();

    public abstract String getAdapterVersion();

    /** LevelPlay passes the user's GDPR consent on; networks without consent handling ignore it. */
    public void setConsent(boolean consent) {
    }
}
