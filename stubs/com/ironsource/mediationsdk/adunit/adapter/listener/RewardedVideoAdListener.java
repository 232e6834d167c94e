// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): the events of a rewarded ad.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface RewardedVideoAdListener extends InterstitialAdListener {
    void onAdRewarded();
}
