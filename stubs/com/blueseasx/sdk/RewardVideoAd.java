// Stand-in for the BlueSea ads SDK (not served by any registry): a loaded rewarded video.
package com.blueseasx.sdk;

public class RewardVideoAd extends InterstitialAd {

    RewardVideoAd() {
    }

    public void setAdListener(RewardAdListener listener) {
        this.listener = listener;
    }

    /** The video plays to its end, which earns the reward. */
    public void playToEnd() {
        ((RewardAdListener) listener).onAdRewarded();
    }
}
