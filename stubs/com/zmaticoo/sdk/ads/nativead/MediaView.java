// Stand-in for the Dravivan network SDK (not served by any registry): where a native ad's image or video shows.
package com.zmaticoo.sdk.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    /** Shows the ad's media: a plain placeholder, dark for a video, light for an image. */
    void show(NativeAd nativeAd) {
        removeAllViews();
        View media = new View(getContext());
        media.setBackgroundColor(nativeAd.getMediaContent().hasVideoContent() ? Color.DKGRAY : Color.LTGRAY);
        addView(media, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
