// Stand-in for the AppLovin MAX SDK (not served by any registry): the SDK instance MAX hands to each adapter.
package com.applovin.sdk;

public class AppLovinSdk {
    public static final String VERSION = "stand-in";
}
