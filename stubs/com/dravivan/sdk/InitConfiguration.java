// Stand-in for the Dravivan network SDK (not served by any registry): what DravivanAds.init starts the SDK with.
// The stand-in uses only the app key; it keeps no log and sends no extras.
package com.dravivan.sdk;

import java.util.Map;

public class InitConfiguration {
    private final String appKey;

    private InitConfiguration(Builder builder) {
        appKey = builder.appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class Builder {
        private String appKey;

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder logEnable(boolean logEnable) {
            return this;
        }

        public Builder localExtra(Map<String, Object> localExtra) {
            return this;
        }

        public InitConfiguration build() {
            return new InitConfiguration(this);
        }
    }
}
