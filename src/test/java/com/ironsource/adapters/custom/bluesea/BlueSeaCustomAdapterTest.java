/*
 * Tests the BlueSea custom LevelPlay adapter for init, banner, interstitial and rewarded video,
 * with LevelPlayHost logging the callbacks. Before each test, the SDK publishes the app id "app"
 * and the placements "banner", "inter" and "reward"; any other id fails. Running under xhdpi gives
 * a density of 2, which decides the banner's pixel size. Every test except the one that drains it
 * early expects its own init's onInitSuccess at the head of its event list.
 */
package com.ironsource.adapters.custom.bluesea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.blueseasx.sdk.BlueseasxSDK;
import com.blueseasx.sdk.InterstitialAd;
import com.blueseasx.sdk.RewardVideoAd;
import com.ironsource.adapters.custom.LevelPlayHost;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The SDK stays initialized once it is, so the init test runs first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlueSeaCustomAdapterTest {
    private Activity activity;
    private LevelPlayHost host;

    @Before
    public void setUp() {
        // A new activity and host per test, so banner containers and event lists do not carry over
        // between tests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new LevelPlayHost(activity);
        BlueseasxSDK.publish("app", "banner", "inter", "reward");
    }

    @Test
    public void a_initNeedsAKnownAppIdUntilInitialized() throws Exception {
        BaseAdapter adapter = LevelPlayHost.create("bluesea.BlueSea", "Adapter");
        host.init(adapter, LevelPlayHost.adData());
        // An unknown app id fails with the SDK's 401 message wrapped in code 1002.
        host.init(adapter, LevelPlayHost.adData("app_id", "other"));
        host.init(adapter, LevelPlayHost.adData("app_id", "app"));
        // Null AdData still succeeds, because the known id was already accepted and the SDK is
        // initialized.
        host.init(adapter, null);
        assertEquals(List.of("onInitFailed:1002,Missing required app id.",
                "onInitFailed:1002,init failed, code=401, message=unknown app id other",
                "onInitSuccess", "onInitSuccess"), host.take());
        assertEquals("1.5.0", adapter.getNetworkSDKVersion());
    }

    @Test
    public void bannerIsSizedInPixelsAndReportsOpenAndClick() throws Exception {
        host.init(LevelPlayHost.create("bluesea.BlueSea", "Adapter"), LevelPlayHost.adData("app_id", "app"));
        BaseBanner<?> banner = LevelPlayHost.create("bluesea.BlueSea", "Banner");
        // The unknown placement fails with no fill, and the real banner is then added to the
        // container by the host's listener.
        banner.loadAd(LevelPlayHost.adData("placement_id", "none"), activity, ISBannerSize.BANNER, host.banner());
        banner.loadAd(LevelPlayHost.adData("placement_id", "banner"), activity, ISBannerSize.BANNER, host.banner());
        // The banner is the container's only child, since the failed load added nothing.
        host.bannerContainer.getChildAt(0).performClick();
        banner.destroyAd(null);
        // 640x100 is the 320x50 BANNER size at xhdpi's density of 2, and a single click yields
        // both onAdOpened and onAdClicked.
        assertEquals(List.of("onInitSuccess", "onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL,204,no ad for placement none",
                "onAdLoadSuccess:BSXAdView,640x100", "onAdOpened", "onAdClicked"), host.take());
    }

    @Test
    public void interstitialShowsOnceLoadedAndNotExpired() throws Exception {
        host.init(LevelPlayHost.create("bluesea.BlueSea", "Adapter"), LevelPlayHost.adData("app_id", "app"));
        // Drops the onInitSuccess so the expected lists start with this test's own events.
        host.take();
        BaseInterstitial<?> interstitial = LevelPlayHost.create("bluesea.BlueSea", "Interstitial");
        AdData adData = LevelPlayHost.adData("placement_id", "inter");
        // Showing before any load fails with code 1000.
        interstitial.showAd(adData, host.fullScreen());
        assertFalse(interstitial.isAdAvailable(adData));

        interstitial.loadAd(adData, activity, host.fullScreen());
        assertTrue(interstitial.isAdAvailable(adData));
        interstitial.showAd(adData, host.fullScreen());
        InterstitialAd.onScreen().click();
        InterstitialAd.onScreen().close();
        assertEquals(List.of("onAdShowFailed:1000,The Interstitial ad is not ready.", "onAdLoadSuccess",
                "onAdOpened", "onAdShowSuccess", "onAdClicked", "onAdClosed"), host.take());

        interstitial.loadAd(adData, activity, host.fullScreen());
        // Advancing the looper's clock past the expiry time makes the loaded ad expire, so the
        // show fails with code 1001.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.EXPIRY_MILLIS + 1));
        assertFalse(interstitial.isAdAvailable(adData));
        interstitial.showAd(adData, host.fullScreen());
        assertEquals(List.of("onAdLoadSuccess", "onAdShowFailed:1001,The Interstitial ad is expired."), host.take());

        // With a null activity the load still succeeds, but the show fails with code 1003 because
        // there is nowhere to show the ad.
        interstitial.loadAd(adData, null, host.fullScreen());
        interstitial.showAd(adData, host.fullScreen());
        assertEquals(List.of("onAdLoadSuccess", "onAdShowFailed:1003,The Interstitial ad has no activity to show in."), host.take());
    }

    @Test
    public void rewardedVideoForwardsTheReward() throws Exception {
        host.init(LevelPlayHost.create("bluesea.BlueSea", "Adapter"), LevelPlayHost.adData("app_id", "app"));
        BaseRewardedVideo<?> rewarded = LevelPlayHost.create("bluesea.BlueSea", "RewardedVideo");
        AdData adData = LevelPlayHost.adData("placement_id", "reward");
        rewarded.loadAd(LevelPlayHost.adData("placement_id", "none"), activity, host.fullScreen());
        rewarded.loadAd(adData, activity, host.fullScreen());
        rewarded.showAd(adData, host.fullScreen());
        ((RewardVideoAd) InterstitialAd.onScreen()).playToEnd();
        InterstitialAd.onScreen().close();
        assertEquals(List.of("onInitSuccess", "onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL,204,no ad for placement none",
                "onAdLoadSuccess", "onAdOpened", "onAdShowSuccess", "onAdRewarded", "onAdClosed"), host.take());

        rewarded.loadAd(adData, null, host.fullScreen());
        rewarded.showAd(adData, host.fullScreen());
        assertEquals(List.of("onAdLoadSuccess", "onAdShowFailed:1003,The RewardVideo ad has no activity to show in."), host.take());
    }
}
