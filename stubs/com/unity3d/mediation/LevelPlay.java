// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): its public entry point.
package com.unity3d.mediation;

import com.ironsource.mediationsdk.utils.IronSourceUtils;

public final class LevelPlay {
    private LevelPlay() {
    }

    public static String getSdkVersion() {
        return IronSourceUtils.getSDKVersion();
    }
}
