// Stand-in for the BlueSea ads SDK (not served by any registry): a banner view for one placement; it reports
// the display when it is attached to a window and a click when it is tapped.
package com.blueseasx.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

public class BSXAdView extends FrameLayout {
    /** The size of the banners the stand-in's server sends. */
    private static final AdSize SERVED_SIZE = new AdSize(320, 50);

    private final String placementId;
    private BSXAdViewListener listener;
    private AdSize adSize;

    public BSXAdView(Activity activity, String placementId) {
        super(activity);
        this.placementId = placementId;
        setBackgroundColor(Color.rgb(0, 90, 160));
        setOnClickListener(v -> {
            if (adSize != null && listener != null) {
                listener.onAdClicked();
            }
        });
    }

    public void setAdViewListener(BSXAdViewListener listener) {
        this.listener = listener;
    }

    public void setMediationInfo(MediationInfo info) {
    }

    public void loadAd() {
        AdError error = BlueseasxSDK.checkFill(placementId);
        if (error != null) {
            listener.onAdLoadError(error);
        } else {
            adSize = SERVED_SIZE;
            listener.onAdLoaded();
        }
    }

    /** The loaded ad's size in dp, or null before a load. */
    public AdSize getAdSize() {
        return adSize;
    }

    public void destroy() {
        adSize = null;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adSize != null && listener != null) {
            listener.onAdDisplayed();
        }
    }
}
