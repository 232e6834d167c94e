// Stand-in for the AppLovin MAX SDK (not served by any registry): the app's do-not-sell choice, as the app set it.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean doNotSell;

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }

    public static boolean isDoNotSell() {
        return doNotSell;
    }

    public static boolean isDoNotSell(Context context) {
        return doNotSell;
    }
}
