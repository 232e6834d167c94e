// Stand-in for the BlueSea ads SDK (not served by any registry): a load or display error.
package com.blueseasx.sdk;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
