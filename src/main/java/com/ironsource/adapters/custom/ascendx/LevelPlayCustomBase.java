package com.ironsource.adapters.custom.ascendx;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * What the LevelPlay custom ad units of this network share.
 */
public class LevelPlayCustomBase {
    public static final String KEY_PLACEMENT_ID = "placement_id";
    /** The longest a load keeps LevelPlay's thread waiting. */
    public static final long AD_LOAD_TIMEOUT_SECONDS = 30;

    /**
     * Blocks until the load releases a permit on the semaphore, or the timeout passes.
     */
    public static void waitForAdLoadComplete(Semaphore adLoadSemaphore) {
        try {
            adLoadSemaphore.tryAcquire(AD_LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
