// Stand-in for the Google Mobile Ads SDK (not served by any registry): the SDK's static entry point.
package com.google.android.gms.ads;

public final class MobileAds {
    /** The Google Mobile Ads version this project was built against (tech.jalvalor.buildinfo14.BuildConfig.LIBRARY_VERSION). */
    private static final VersionInfo VERSION = new VersionInfo(23, 3, 0);

    private MobileAds() {}

    public static VersionInfo getVersion() {
        return VERSION;
    }
}
