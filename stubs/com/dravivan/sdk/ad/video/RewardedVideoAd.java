// Stand-in for the Dravivan network SDK (not served by any registry): rewarded videos, keyed by placement id.
// A shown video plays through at once: showed, started, completed, rewarded.
package com.dravivan.sdk.ad.video;

import com.dravivan.sdk.core.FullScreenAds;
import com.zmaticoo.sdk.ads.rewardads.DravivanRewardInfo;

import java.util.Map;

public final class RewardedVideoAd {
    private static final FullScreenAds<RewardedVideoListener> ADS = new FullScreenAds<>();

    private RewardedVideoAd() {}

    public static void setAdListener(String placementId, RewardedVideoListener listener) {
        ADS.setListener(placementId, listener);
    }

    public static void loadAd(String placementId, Map<String, Object> localExtra) {
        ADS.load(placementId, RewardedVideoListener::onRewardedVideoAdLoadSuccess,
                RewardedVideoListener::onRewardedVideoAdLoadFailed);
    }

    public static void showAd(String placementId) {
        ADS.show(placementId, RewardedVideoListener::onRewardedVideoAdShowFailed,
                RewardedVideoListener::onRewardedVideoAdClicked, RewardedVideoListener::onRewardedVideoAdClosed,
                RewardedVideoListener::onRewardedVideoAdShowed, RewardedVideoListener::onRewardedVideoAdStarted,
                RewardedVideoListener::onRewardedVideoAdCompleted,
                (l, ids) -> l.onRewardedVideoAdRewarded(ids, new DravivanRewardInfo(ids.getUnitId())));
    }
}
