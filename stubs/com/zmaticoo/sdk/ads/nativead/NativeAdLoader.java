// Stand-in for the Dravivan network SDK (not served by any registry): loads one native ad for a placement.
// Its listener hears the load result and the ad's clicks and impression until destroy().
package com.zmaticoo.sdk.ads.nativead;

import com.dravivan.sdk.core.AdInventory;
import com.dravivan.sdk.core.DravivanAds;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

public class NativeAdLoader {
    private final String placementId;
    private final NativeAdOptions options;
    private volatile NativeAdListener listener;

    private NativeAdLoader(Builder builder) {
        placementId = builder.placementId;
        options = builder.options;
        listener = builder.listener;
    }

    public void loadAd() {
        DravivanIds ids = new DravivanIds(placementId);
        AdInventory.Creative creative = AdInventory.fill(placementId);
        int error = !DravivanAds.isInitialized() ? ComponentError.NOT_INITIALIZED
                : creative == null ? ComponentError.NO_FILL : 0;
        AdInventory.post(() -> {
            NativeAdListener l = listener;
            if (l != null && error != 0) {
                l.onAdFailedToLoad(ids, new ComponentError(error));
            } else if (l != null) {
                l.onAdLoaded(ids, new NativeAd(this, ids, creative, options.getVideoOptions().isStartMuted()));
            }
        });
    }

    /** The listener while the loader lives, else null. */
    NativeAdListener listener() {
        return listener;
    }

    public void destroy() {
        listener = null;
    }

    public static class Builder {
        private final String placementId;
        private NativeAdOptions options = new NativeAdOptions.Builder().build();
        private NativeAdListener listener;

        public Builder(String placementId) {
            this.placementId = placementId;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public Builder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
