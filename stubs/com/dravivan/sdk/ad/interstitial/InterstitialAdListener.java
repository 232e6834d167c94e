// Stand-in for the Dravivan network SDK (not served by any registry): interstitial events; override those you need.
package com.dravivan.sdk.ad.interstitial;

import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

public class InterstitialAdListener {
    public void onAdLoadSuccess(DravivanIds ids) {}

    public void onAdLoadFailed(DravivanIds ids, ComponentError error) {}

    public void onAdDisplayed(DravivanIds ids) {}

    public void onAdDisplayFailed(DravivanIds ids, ComponentError error) {}

    public void onAdClicked(DravivanIds ids) {}

    public void onAdClosed(DravivanIds ids) {}
}
