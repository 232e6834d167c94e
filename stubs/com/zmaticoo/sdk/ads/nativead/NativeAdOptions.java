// Stand-in for the Dravivan network SDK (not served by any registry): a native ad request's options.
package com.zmaticoo.sdk.ads.nativead;

import java.util.Map;

public class NativeAdOptions {
    private final VideoOptions videoOptions;

    private NativeAdOptions(Builder builder) {
        videoOptions = builder.videoOptions;
    }

    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public static class Builder {
        private VideoOptions videoOptions = new VideoOptions.Builder().build();

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        /** The stand-in sends no extras with its requests. */
        public Builder setExtras(Map<String, Object> extras) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
