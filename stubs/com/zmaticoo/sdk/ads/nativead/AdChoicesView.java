// Stand-in for the Dravivan network SDK (not served by any registry): the AdChoices mark of a native ad.
package com.zmaticoo.sdk.ads.nativead;

import android.content.Context;
import android.widget.TextView;

public class AdChoicesView extends TextView {
    public AdChoicesView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
        setText(nativeAd == null ? "" : "AdChoices");
    }
}
