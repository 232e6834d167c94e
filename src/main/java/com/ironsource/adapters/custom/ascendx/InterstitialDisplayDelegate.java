package com.ironsource.adapters.custom.ascendx;

import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;

/**
 * Turns the network's display and impression events into LevelPlay callbacks.
 */
public interface InterstitialDisplayDelegate {
    void onAdDisplayed(InterstitialAdListener listener);

    void onAdImpression(InterstitialAdListener listener);
}
