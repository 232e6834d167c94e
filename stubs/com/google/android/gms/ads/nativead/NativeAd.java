// Stand-in for the Google Mobile Ads SDK (not served by any registry): a loaded native ad. Its media has the
// aspect ratio the request asked for (landscape 16:9, portrait 9:16, square 1:1), else the creative's own.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.formats.NativeAd.Image;

/**
 * Unlike the real SDK, where NativeAd is abstract, this is a concrete class built from an
 * in-memory creative, and destroy only sets a flag that silences later impression and click
 * reports.
 */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    private final AdInventory.Creative creative;
    private final MediaContent mediaContent;
    private final int adChoicesPlacement;
    private final AdListener listener;
    private boolean destroyed;

    public NativeAd(AdInventory.Creative creative, NativeAdOptions options, AdListener listener) {
        this.creative = creative;
        float[] ratios = {creative.aspectRatio, creative.aspectRatio, 16f / 9, 9f / 16, 1f};
        int requested = options.getMediaAspectRatio();
        this.mediaContent = new MediaContent(requested >= 0 && requested < ratios.length ? ratios[requested] : creative.aspectRatio);
        this.adChoicesPlacement = options.getAdChoicesPlacement();
        this.listener = listener;
    }

    public String getHeadline() {
        return creative.headline;
    }

    public String getBody() {
        return creative.body;
    }

    public String getCallToAction() {
        return creative.callToAction;
    }

    public Image getIcon() {
        if (creative.icon == null) {
            return null;
        }
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return creative.icon;
            }

            @Override
            public Uri getUri() {
                // The icon here has no Uri and a scale of 1, while the real SDK's icon image
                // carries the address it was loaded from.
                return null;
            }

            @Override
            public double getScale() {
                return 1;
            }
        };
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo(creative.mediationAdapterClassName);
    }

    public void destroy() {
        destroyed = true;
    }

    int getAdChoicesPlacement() {
        return adChoicesPlacement;
    }

    void reportImpression() {
        if (!destroyed) {
            listener.onAdImpression();
        }
    }

    void reportClick() {
        if (!destroyed) {
            listener.onAdClicked();
        }
    }
}
