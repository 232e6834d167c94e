// Stand-in for the Dravivan network SDK (not served by any registry): an SDK error with code and message.
package com.zmaticoo.sdk.flow.model;

public class ComponentError {
    public static final int NO_APP_KEY = 20001;
    public static final int NOT_INITIALIZED = 20002;
    public static final int NO_FILL = 20003;
    public static final int NOT_READY = 20004;

    private final int errorCode;

    public ComponentError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        switch (errorCode) {
            case NO_APP_KEY: return "app key is empty";
            case NOT_INITIALIZED: return "SDK is not initialized";
            case NO_FILL: return "no ad for this placement";
            case NOT_READY: return "no loaded ad to show";
            default: return "error " + errorCode;
        }
    }

    @Override
    public String toString() {
        return "ComponentError{code=" + errorCode + ", message=" + getMessage() + "}";
    }
}
