// Stand-in for the BlueSea ads SDK (not served by any registry): the events of a shown full-screen ad.
package com.blueseasx.sdk;

public interface AdListener {
    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdDisplayFailed(AdError error);

    void onAdOpened();
}
