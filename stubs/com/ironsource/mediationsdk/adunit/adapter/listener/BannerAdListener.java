// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): the events of a banner; the host places the loaded view.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface BannerAdListener {
    void onAdLoadSuccess(View adView, FrameLayout.LayoutParams layoutParams);

    void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage);

    void onAdClicked();

    void onAdOpened();

    void onAdScreenPresented();
}
