/*
 * Presents a Dravivan NativeAd to AdMob as a UnifiedNativeAdMapper. The constructor forwards video
 * lifecycle events to nativeCallback. It copies the text and icon assets on a background executor,
 * then builds the AdChoices and media views on the main thread, and only after that calls
 * Callback.onSuccess. trackViews hands the container and asset views to the SDK. untrackView
 * triggers a one-time release that destroys the ad and any bound loader and detaches the views on
 * the main thread. After release, bindLoader destroys any loader it is given.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.zmaticoo.sdk.ads.nativead.AdChoicesView;
import com.zmaticoo.sdk.ads.nativead.AdImage;
import com.zmaticoo.sdk.ads.nativead.MediaView;
import com.zmaticoo.sdk.ads.nativead.NativeAd;
import com.zmaticoo.sdk.ads.nativead.VideoLifecycleCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZDravivanNativeAdMapper extends UnifiedNativeAdMapper {

    private AdChoicesView adChoicesView;
    private MediaView mediaView;
    private NativeAd nativeAd;
    /**
     * Once true, release has run. The posted view setup then returns early, and bindLoader
     * destroys the loaders it receives.
     */
    private final AtomicBoolean released = new AtomicBoolean();
    private com.zmaticoo.sdk.ads.nativead.NativeAdLoader sdkLoader;
    /**
     * Package-private and null until assigned, so video events before that are dropped. release
     * clears it.
     */
    MediationNativeAdCallback nativeCallback;
    /**
     * onError fires only when the constructor's synchronous setup throws. onSuccess fires after
     * the main-thread view setup.
     */
    public interface Callback {
        void onSuccess();
        void onError();
    }

    public ZDravivanNativeAdMapper(Context context, final NativeAd nativeAd, Callback callback) {
        super();
        this.nativeAd = nativeAd;
        // These tell AdMob that this mapper handles impressions and clicks itself. trackViews
        // passes the views to nativeAd.bindViews.
        setOverrideImpressionRecording(true);
        setOverrideClickHandling(true);
        try{
            if(nativeAd.getMediaContent().hasVideoContent()){
                nativeAd.getMediaContent().getVideoController().setVideoLifecycleCallbacks(new VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoStart() {
                        if(nativeCallback!=null) {
                            nativeCallback.onVideoPlay();
                        }
                    }

                    @Override
                    public void onVideoPlay() {
                        if(nativeCallback!=null) {
                            nativeCallback.onVideoPlay();
                        }
                    }

                    @Override
                    public void onVideoPause() {
                        if(nativeCallback!=null) {
                            nativeCallback.onVideoPause();
                        }
                    }

                    @Override
                    public void onVideoEnd() {
                        if(nativeCallback!=null) {
                            nativeCallback.onVideoComplete();
                        }
                    }

                    @Override
                    public void onVideoMute(boolean muted) {
                        if(nativeCallback!=null) {
                            if(muted) {
                                nativeCallback.onVideoMute();
                            }else {
                                nativeCallback.onVideoUnmute();
                            }
                        }
                    }
                });
            }

            // Assets are read off the main thread; views are created on the main thread afterwards
            SingleThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AdImage icon = nativeAd.getIcon();
                    if (icon != null) {
                        Drawable iconDrawable = icon.getDrawable();
                        Uri imageUri = icon.getUri();
                        if (iconDrawable != null || imageUri != null) {
                            // The icon is set when it has either a drawable or a URI, and the one
                            // that is missing stays null. The scale is fixed at 1.
                            setIcon(new ZDravivanImage(iconDrawable,imageUri,1));
                        }
                    }

                    if(nativeAd.getHeadline() != null) {
                        setHeadline(nativeAd.getHeadline());
                    }

                    if(nativeAd.getBody()  != null) {
                        setBody(nativeAd.getBody());
                    }

                    if(nativeAd.getCallToAction()  != null) {
                        setCallToAction(nativeAd.getCallToAction());
                    }

                    // The advertiser is skipped when empty, while the other text fields are
                    // skipped only when null, so an empty headline is still set.
                    if(!TextUtils.isEmpty(nativeAd.getAdvertiser()) ) {
                        setAdvertiser(nativeAd.getAdvertiser());
                    }

                    SingleThreadExecutor.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // release can run between posting and running this. Returning here
                            // creates no views for a destroyed ad, and callback.onSuccess is then
                            // never called.
                            if(released.get()) {
                                return;
                            }
                            adChoicesView = new AdChoicesView(context);
                            adChoicesView.setNativeAd(nativeAd);
                            setAdChoicesContent(adChoicesView);

                            mediaView = new MediaView(context);
                            setHasVideoContent(nativeAd.getMediaContent().hasVideoContent());
                            // The aspect ratio is set only for video content.
                            if(nativeAd.getMediaContent().hasVideoContent()) {
                                 setMediaContentAspectRatio(nativeAd.getMediaContent().getAspectRatio());
                            }
                            setMediaView(mediaView);

                            if(callback!= null) {
                                callback.onSuccess();
                            }
                        }
                    });
                }
            });
        }catch (Exception e){
            // This catches only exceptions thrown synchronously in the constructor. Exceptions
            // inside the posted runnables do not reach it.
            if(callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * An immutable image wrapper. It is an inner class, so each instance keeps a reference to its
     * mapper.
     */
    public class ZDravivanImage extends com.google.android.gms.ads.formats.NativeAd.Image {

        private final Drawable drawable;
        private final Uri imageUri;
        private final double scale;

        public ZDravivanImage(Drawable drawable, Uri imageUri, double scale) {
            this.drawable = drawable;
            this.imageUri = imageUri;
            this.scale = scale;
        }

        @Override
        public double getScale() {
            return scale;
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public Uri getUri() {
            return imageUri;
        }
    }



    @Override
    public void trackViews(View containerView, Map<String, View> clickableAssetViews, Map<String, View> nonClickableAssetViews) {
        super.trackViews(containerView, clickableAssetViews, nonClickableAssetViews);
        try {
            if (null != nativeAd) {
                List<View> clickableViews = new ArrayList<>();
                if (null != clickableAssetViews) {
                    for (String s : clickableAssetViews.keySet()) {
                        clickableViews.add(clickableAssetViews.get(s));
                    }
                }
                if (null != nonClickableAssetViews) {
                    for (String s : nonClickableAssetViews.keySet()) {
                        clickableViews.add(nonClickableAssetViews.get(s));
                    }
                }
                nativeAd.bindViews((ViewGroup)containerView, mediaView, clickableViews);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void untrackView(View view) {
        // Untracking ends this mapper's use, because release cannot be undone.
        super.untrackView(view);
        release();
    }
    void bindLoader(com.zmaticoo.sdk.ads.nativead.NativeAdLoader loader) {
        // release has already run and will not see this loader, so it is destroyed here.
        if (released.get()) {
            if (loader != null) {
                try {
                    loader.destroy();
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        this.sdkLoader = loader;
    }

    private void release() {
        // compareAndSet ensures the teardown runs once, even with repeated or concurrent calls.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        // The fields are copied into locals and then nulled, so later calls see null while the
        // teardown and the posted runnable work on the copies.
        final NativeAd ad = nativeAd;
        final MediaView media = mediaView;
        final AdChoicesView adChoices = adChoicesView;
        final com.zmaticoo.sdk.ads.nativead.NativeAdLoader loader = sdkLoader;

        nativeAd = null;
        mediaView = null;
        adChoicesView = null;
        sdkLoader = null;
        nativeCallback = null;

        // The loader and the ad are destroyed on the calling thread. Only the view cleanup is
        // moved to the main thread.
        if (loader != null) {
            try {
                loader.destroy();
            } catch (Throwable ignored) {
            }
        }
        if (ad != null) {
            try {
                ad.destroy();
            } catch (Throwable ignored) {
            }
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adChoices != null) {
                        adChoices.setNativeAd(null);
                        detachFromParent(adChoices);
                    }
                    if (media != null) {
                        media.removeAllViews();
                        detachFromParent(media);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }


    private static void runOnMainThread(Runnable r) {
        // On the main thread the runnable runs inline. Otherwise it is posted, and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            SingleThreadExecutor.getInstance().getMainHandler().post(r);
        }
    }

    private static void detachFromParent(View v) {
        // The check also returns early when the parent is null.
        if (!(v.getParent() instanceof ViewGroup)) {
            return;
        }
        ((ViewGroup) v.getParent()).removeView(v);
    }
}
