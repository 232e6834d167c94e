// Stand-in for the Dravivan network SDK (not served by any registry): a banner view. A filled load shows the
// creative's headline; the banner reports its show once it is on screen, a tap on it as a click, and the close
// button (tag "close", only with setCanCloseAd) as a close.
package com.dravivan.sdk.ad.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravivan.sdk.core.AdInventory;
import com.dravivan.sdk.core.DravivanAds;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.Map;

public class BannerAd extends FrameLayout {
    private final BannerAdOptions options;
    private final DravivanIds ids;
    private BannerAdListener listener = new BannerAdListener();
    private boolean loaded;
    private boolean shown;

    public BannerAd(Context context, BannerAdOptions options) {
        super(context);
        this.options = options;
        this.ids = new DravivanIds(options.getPlacementId());
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void loadAd() {
        AdInventory.Creative creative = AdInventory.fill(options.getPlacementId());
        int error = !DravivanAds.isInitialized() ? ComponentError.NOT_INITIALIZED
                : creative == null ? ComponentError.NO_FILL : 0;
        if (error != 0) {
            AdInventory.post(() -> listener.onBannerAdFailed(ids, new ComponentError(error)));
            return;
        }
        TextView content = new TextView(getContext());
        content.setText(creative.headline);
        content.setTextColor(Color.BLACK);
        content.setBackgroundColor(Color.LTGRAY);
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> listener.onBannerAdClicked(ids));
        if (options.isCanCloseAd()) {
            Button close = new Button(getContext());
            close.setText("X");
            close.setTag("close");
            close.setOnClickListener(v -> {
                removeAllViews();
                listener.onBannerAdClosed(ids);
            });
            addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
        }
        AdInventory.post(() -> {
            loaded = true;
            listener.onBannerAdReady(ids, content);
            reportShow();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportShow();
    }

    private void reportShow() {
        if (loaded && !shown && isAttachedToWindow()) {
            shown = true;
            listener.onBannerAdShow(ids);
        }
    }
}
