// Stand-in for the Google Mobile Ads SDK (not served by any registry): a reward the user earned.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    /** The reward set up for the ad unit in AdMob, for adapters whose network names none AdMob knows. */
    RewardItem DEFAULT_REWARD = new RewardItem() {
        @Override
        public String toString() {
            return "DEFAULT_REWARD";
        }
    };
}
