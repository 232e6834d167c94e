// Stand-in for the Google Mobile Ads SDK (not served by any registry): a loaded rewarded ad, which the SDK shows.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
