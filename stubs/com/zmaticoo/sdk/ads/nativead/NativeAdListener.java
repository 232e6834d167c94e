// Stand-in for the Dravivan network SDK (not served by any registry): a native ad loader's events.
package com.zmaticoo.sdk.ads.nativead;

import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

public interface NativeAdListener {
    void onAdLoaded(DravivanIds ids, NativeAd nativeAd);

    void onAdFailedToLoad(DravivanIds ids, ComponentError error);

    void onAdClicked(DravivanIds ids);

    void onAdDisplayed(DravivanIds ids);

    void onAdDisplayFailed(DravivanIds ids, ComponentError error);
}
