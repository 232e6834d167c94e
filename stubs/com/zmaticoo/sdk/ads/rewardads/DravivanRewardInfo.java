// Stand-in for the Dravivan network SDK (not served by any registry): the reward a rewarded video grants.
package com.zmaticoo.sdk.ads.rewardads;

public class DravivanRewardInfo {
    private final String unitId;

    public DravivanRewardInfo(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String toString() {
        return "DravivanRewardInfo{unitId=" + unitId + "}";
    }
}
