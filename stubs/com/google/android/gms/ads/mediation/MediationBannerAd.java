// Stand-in for the Google Mobile Ads SDK (not served by any registry): a loaded banner; the SDK shows its view.
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}
