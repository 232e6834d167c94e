// Stand-in for the Dravivan network SDK (not served by any registry): the SDK's debug log.
package com.zmaticoo.sdk.base.common.logging.log;

import android.util.Log;

public final class AdLog {
    private static final AdLog SINGLETON = new AdLog();

    private AdLog() {}

    public static AdLog getSingleton() {
        return SINGLETON;
    }

    public void LogD(String message) {
        Log.d("AdLog", message);
    }
}
