// Stand-in for the Dravivan network SDK (not served by any registry): a native ad request's options.
package com.zmaticoo.sdk.ads.nativead;

import java.util.Map;

public class NativeAdOptions {
    private final VideoOptions videoOptions;
    private final Map<String, Object> extras;

    private NativeAdOptions(Builder builder) {
        videoOptions = builder.videoOptions;
        extras = builder.extras;
    }

    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public static class Builder {
        private VideoOptions videoOptions = new VideoOptions.Builder().build();
        private Map<String, Object> extras;

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public Builder setExtras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
