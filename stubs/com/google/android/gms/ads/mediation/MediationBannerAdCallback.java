// Stand-in for the Google Mobile Ads SDK (not served by any registry): a banner's events.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
    void onAdLeftApplication();
}
