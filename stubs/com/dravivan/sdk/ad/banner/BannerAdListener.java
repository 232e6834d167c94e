// Stand-in for the Dravivan network SDK (not served by any registry): banner events; override those you need.
package com.dravivan.sdk.ad.banner;

import android.view.View;

import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

public class BannerAdListener {
    public void onBannerAdReady(DravivanIds ids, View view) {}

    public void onBannerAdFailed(DravivanIds ids, ComponentError error) {}

    public void onBannerAdClicked(DravivanIds ids) {}

    public void onBannerAdShow(DravivanIds ids) {}

    public void onBannerAdShowFailed(DravivanIds ids, ComponentError error) {}

    public void onBannerAdClosed(DravivanIds ids) {}
}
