// Stand-in for the Dravivan network SDK (not served by any registry): rewarded video events; override those you need.
package com.dravivan.sdk.ad.video;

import com.zmaticoo.sdk.ads.rewardads.DravivanRewardInfo;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

public class RewardedVideoListener {
    public void onRewardedVideoAdLoadSuccess(DravivanIds ids) {}

    public void onRewardedVideoAdLoadFailed(DravivanIds ids, ComponentError error) {}

    public void onRewardedVideoAdShowed(DravivanIds ids) {}

    public void onRewardedVideoAdShowFailed(DravivanIds ids, ComponentError error) {}

    public void onRewardedVideoAdStarted(DravivanIds ids) {}

    public void onRewardedVideoAdCompleted(DravivanIds ids) {}

    public void onRewardedVideoAdRewarded(DravivanIds ids, DravivanRewardInfo rewardInfo) {}

    public void onRewardedVideoAdClicked(DravivanIds ids) {}

    public void onRewardedVideoAdClosed(DravivanIds ids) {}
}
