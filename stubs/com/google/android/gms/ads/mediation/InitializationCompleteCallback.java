// Stand-in for the Google Mobile Ads SDK (not served by any registry): an adapter's answer to initialize.
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();

    void onInitializationFailed(String error);
}
