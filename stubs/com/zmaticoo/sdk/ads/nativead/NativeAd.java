// Stand-in for the Dravivan network SDK (not served by any registry): a loaded native ad. bindViews makes the
// given views report clicks, reports the impression, and plays a video through (start, end), muted if asked.
package com.zmaticoo.sdk.ads.nativead;

import android.view.View;
import android.view.ViewGroup;

import com.dravivan.sdk.core.AdInventory;
import com.zmaticoo.sdk.base.common.DravivanIds;

import java.util.ArrayList;
import java.util.List;

public class NativeAd {
    private final NativeAdLoader loader;
    private final DravivanIds ids;
    private final AdInventory.Creative creative;
    private final MediaContent mediaContent;
    private final List<View> boundViews = new ArrayList<>();
    private boolean displayed;
    private boolean destroyed;

    NativeAd(NativeAdLoader loader, DravivanIds ids, AdInventory.Creative creative, boolean startMuted) {
        this.loader = loader;
        this.ids = ids;
        this.creative = creative;
        this.mediaContent = new MediaContent(creative, startMuted);
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public AdImage getIcon() {
        return creative.iconUri == null ? null : new AdImage(creative.iconUri);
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

    public String getAdvertiser() {
        return creative.advertiser;
    }

    public void bindViews(ViewGroup container, MediaView mediaView, List<View> clickableViews) {
        if (destroyed) {
            return;
        }
        for (View view : clickableViews) {
            if (view != null) {
                view.setOnClickListener(v -> {
                    NativeAdListener l = loader.listener();
                    if (l != null) {
                        l.onAdClicked(ids);
                    }
                });
                boundViews.add(view);
            }
        }
        if (mediaView != null) {
            mediaView.show(this);
        }
        if (!displayed) {
            displayed = true;
            AdInventory.post(() -> {
                NativeAdListener l = loader.listener();
                if (l != null) {
                    l.onAdDisplayed(ids);
                }
            });
            mediaContent.videoController.play();
        }
    }

    public void destroy() {
        destroyed = true;
        for (View view : boundViews) {
            view.setOnClickListener(null);
        }
        boundViews.clear();
        mediaContent.videoController.setVideoLifecycleCallbacks(null);
    }

    public static class MediaContent {
        private final boolean video;
        private final float aspectRatio;
        private final VideoController videoController;

        MediaContent(AdInventory.Creative creative, boolean startMuted) {
            video = creative.video;
            aspectRatio = creative.aspectRatio;
            videoController = new VideoController(video, startMuted);
        }

        public boolean hasVideoContent() {
            return video;
        }

        public float getAspectRatio() {
            return aspectRatio;
        }

        public VideoController getVideoController() {
            return videoController;
        }
    }

    public static class VideoController {
        private final boolean video;
        private final boolean startMuted;
        private volatile VideoLifecycleCallbacks callbacks;

        VideoController(boolean video, boolean startMuted) {
            this.video = video;
            this.startMuted = startMuted;
        }

        public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        void play() {
            if (!video) {
                return;
            }
            AdInventory.post(() -> {
                VideoLifecycleCallbacks c = callbacks;
                if (c != null) {
                    c.onVideoStart();
                    c.onVideoMute(startMuted);
                    c.onVideoEnd();
                }
            });
        }
    }
}
