// Stand-in for the AppLovin MAX SDK (not served by any registry): the errors an adapter reports to MAX.
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(1, "Invalid configuration");
    public static final MaxAdapterError NOT_INITIALIZED = new MaxAdapterError(2, "Network not initialized");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(3, "No fill");
    public static final MaxAdapterError AD_NOT_READY = new MaxAdapterError(4, "Ad not ready");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError(5, "Ad display failed");

    private final int code;
    private final String message;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxAdapterError(" + code + ", " + message + ")";
    }
}
