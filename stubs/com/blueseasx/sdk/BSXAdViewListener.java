// Stand-in for the BlueSea ads SDK (not served by any registry): the events of a banner view.
package com.blueseasx.sdk;

public interface BSXAdViewListener {
    void onAdLoaded();

    void onAdLoadError(AdError error);

    void onAdClicked();

    void onAdDisplayed();

    void onAdDisplayFailed(AdError error);
}
