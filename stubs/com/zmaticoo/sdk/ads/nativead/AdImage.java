// Stand-in for the Dravivan network SDK (not served by any registry): a native ad image, known by its URI.
package com.zmaticoo.sdk.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class AdImage {
    private final Uri uri;

    public AdImage(Uri uri) {
        this.uri = uri;
    }

    /** Null: the stand-in fetches no image. */
    public Drawable getDrawable() {
        return null;
    }

    public Uri getUri() {
        return uri;
    }
}
