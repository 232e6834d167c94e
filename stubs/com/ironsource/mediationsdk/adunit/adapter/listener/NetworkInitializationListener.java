// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): how a network adapter reports its init.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface NetworkInitializationListener {
    void onInitSuccess();

    void onInitFailed(int errorCode, String errorMessage);
}
