// Stand-in for the BlueSea ads SDK (not served by any registry): the events of a shown rewarded ad.
package com.blueseasx.sdk;

public interface RewardAdListener extends AdListener {
    void onAdRewarded();
}
