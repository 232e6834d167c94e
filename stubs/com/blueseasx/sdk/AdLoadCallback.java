// Stand-in for the BlueSea ads SDK (not served by any registry): the answer to a full-screen load.
package com.blueseasx.sdk;

public interface AdLoadCallback<T> {
    void onAdLoaded(T ad);

    void onAdLoadError(AdError error);
}
