// Stand-in for the Google Mobile Ads SDK (not served by any registry): the view a native ad is rendered into.
// setNativeAd makes the registered asset views report clicks, shows the AdChoices mark in the requested corner,
// and reports the impression once the view is on screen.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The impression is reported as soon as the view is attached with an ad set, without the on-screen
 * visibility check the real SDK makes. The AdChoices mark is a plain text label rather than the
 * SDK's icon.
 */
public class NativeAdView extends FrameLayout {
    private static final int[] AD_CHOICES_GRAVITY = {Gravity.TOP | Gravity.START, Gravity.TOP | Gravity.END,
            Gravity.BOTTOM | Gravity.END, Gravity.BOTTOM | Gravity.START};

    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private MediaView mediaView;
    private NativeAd nativeAd;
    private boolean impressionReported;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        for (View asset : new View[]{headlineView, bodyView, callToActionView, iconView, mediaView}) {
            if (asset != null) {
                asset.setOnClickListener(v -> ad.reportClick());
            }
        }
        if (mediaView != null) {
            mediaView.setMediaContent(ad.getMediaContent());
        }
        TextView adChoices = new TextView(getContext());
        adChoices.setText("AdChoices");
        int placement = ad.getAdChoicesPlacement();
        int gravity = AD_CHOICES_GRAVITY[placement >= 0 && placement < 4 ? placement : 1];
        addView(adChoices, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        reportImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (nativeAd != null && !impressionReported && isAttachedToWindow()) {
            impressionReported = true;
            nativeAd.reportImpression();
        }
    }
}
