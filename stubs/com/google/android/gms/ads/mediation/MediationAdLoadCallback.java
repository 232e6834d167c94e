// Stand-in for the Google Mobile Ads SDK (not served by any registry): where an adapter answers one ad load;
// onSuccess returns the callback for that ad's later events.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<A, C> {
    C onSuccess(A ad);

    void onFailure(AdError error);
}
