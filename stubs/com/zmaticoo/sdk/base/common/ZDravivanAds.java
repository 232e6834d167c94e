// Stand-in for the Dravivan network SDK (not served by any registry): adapter event reports, written to the log.
package com.zmaticoo.sdk.base.common;

import android.util.Log;

public final class ZDravivanAds {
    private ZDravivanAds() {}

    public static void adapterEventReport(String event, String description) {
        Log.i("ZDravivanAds", event + ": " + description);
    }
}
