/*
 * Checks the AscendX custom adapter through LevelPlayHost in a single flow: init and version
 * strings, an interstitial load that fails for an unknown placement, a load that succeeds for a
 * published one, then a show with click and close, followed by a second show that fails. No looper
 * is ever idled, so every callback must arrive before the call that triggers it returns.
 */
package com.ironsource.adapters.custom.ascendx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ascendx.ads.AscendXInterstitialAd;
import com.ironsource.adapters.custom.LevelPlayHost;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AscendXCustomAdapterTest {

    @Test
    public void interstitialLoadBlocksUntilItEndsThenShowsOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LevelPlayHost host = new LevelPlayHost(activity);
        // Publishing "inter" is what lets that placement fill; "none" is never published.
        AscendXInterstitialAd.publish("inter");
        BaseAdapter adapter = LevelPlayHost.create("ascendx.AscendX", "Adapter");
        host.init(adapter, LevelPlayHost.adData());
        // The adapter version and the network SDK version, joined by a space.
        assertEquals("0.12.0 8.11.1", adapter.getAdapterVersion() + " " + adapter.getNetworkSDKVersion());

        BaseInterstitial<?> interstitial = LevelPlayHost.create("ascendx.AscendX", "Interstitial");
        AdData adData = LevelPlayHost.adData("placement_id", "inter");
        // The result is checked without idling, so loadAd must not return until it has reported.
        interstitial.loadAd(LevelPlayHost.adData("placement_id", "none"), activity, host.fullScreen());
        assertEquals(List.of("onInitSuccess", "onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL,204,no ad for placement none"), host.take());
        assertFalse(interstitial.isAdAvailable(adData));

        interstitial.loadAd(adData, activity, host.fullScreen());
        assertEquals(List.of("onAdLoadSuccess"), host.take());
        assertTrue(interstitial.isAdAvailable(adData));
        interstitial.showAd(adData, host.fullScreen());
        AscendXInterstitialAd.onScreen().click();
        AscendXInterstitialAd.onScreen().close();
        // Closing uses up the ad, so it is no longer available and the next show fails with code
        // 1000.
        assertFalse(interstitial.isAdAvailable(adData));
        interstitial.showAd(adData, host.fullScreen());
        assertEquals(List.of("onAdVisible", "onAdShowSuccess", "onAdOpened", "onAdClicked", "onAdClosed",
                "onAdShowFailed:1000,The Interstitial ad is not ready."), host.take());
    }
}
