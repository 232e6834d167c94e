// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): the SDK's own version.
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {
    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "8.11.1";
    }
}
