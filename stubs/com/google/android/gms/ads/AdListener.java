// Stand-in for the Google Mobile Ads SDK (not served by any registry): an ad's events; override those you need.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdImpression() {}

    public void onAdClicked() {}
}
