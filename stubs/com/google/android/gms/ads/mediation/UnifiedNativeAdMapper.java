// Stand-in for the Google Mobile Ads SDK (not served by any registry): a network's native ad as the SDK renders
// it. The adapter sets the assets; the SDK reads them, calls trackViews once the ad's views are on screen and
// untrackView when it takes them down.
package com.google.android.gms.ads.mediation;

import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.Map;

public class UnifiedNativeAdMapper {
    private NativeAd.Image icon;
    private String headline;
    private String body;
    private String callToAction;
    private String advertiser;
    private View adChoicesContent;
    private boolean hasVideoContent;
    private float mediaContentAspectRatio;
    private View mediaView;

    /** With true, the adapter records impressions itself; this stand-in records none either way. */
    public void setOverrideImpressionRecording(boolean override) {
    }

    /** With true, the adapter handles clicks itself; this stand-in handles none either way. */
    public void setOverrideClickHandling(boolean override) {
    }

    public void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdChoicesContent(View view) {
        adChoicesContent = view;
    }

    public View getAdChoicesContent() {
        return adChoicesContent;
    }

    public void setHasVideoContent(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    public boolean hasVideoContent() {
        return hasVideoContent;
    }

    public void setMediaContentAspectRatio(float ratio) {
        mediaContentAspectRatio = ratio;
    }

    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    public void setMediaView(View view) {
        mediaView = view;
    }

    public View getMediaView() {
        return mediaView;
    }

    public void trackViews(View containerView, Map<String, View> clickableAssetViews,
                           Map<String, View> nonClickableAssetViews) {
    }

    public void untrackView(View view) {
    }
}
