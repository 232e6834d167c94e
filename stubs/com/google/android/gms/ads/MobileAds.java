// Stand-in for the Google Mobile Ads SDK (not served by any registry): the SDK's static entry point and the app's
// request configuration.
package com.google.android.gms.ads;

public final class MobileAds {
    /** The Google Mobile Ads version this project was built against (tech.jalvalor.buildinfo14.BuildConfig.LIBRARY_VERSION). */
    private static final VersionInfo VERSION = new VersionInfo(23, 3, 0);

    private static RequestConfiguration requestConfiguration =
            new RequestConfiguration(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED);

    private MobileAds() {}

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static VersionInfo getVersion() {
        return VERSION;
    }
}
