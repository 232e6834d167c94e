/*
 * Drives the mediation adapters through LevelPlayHost inside a Robolectric activity and compares
 * the ordered callback names the host records. setUp publishes an ad for unit "unit" at 1.0 on the
 * network SDK, then creates the base adapter by name, initializes it and sets consent. Every test
 * therefore starts with an initialized SDK and one pending "onInitSuccess". The tests drain it
 * with host.take() before acting. Banner, interstitial and rewarded adapters come from the same
 * name prefix with a different role suffix, and each is loaded with AdData built from key/value
 * pairs. The last test calls the server-parameter parser directly, without a host.
 */
package com.ironsource.adapters.custom.crackletech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ironsource.adapters.custom.LevelPlayHost;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.CrackleSettings;
import tech.jalvalor.core_sdk.ads.CrackleFullScreenAd;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;
import tech.jalvalor.core_sdk.core.t1;
import tech.jalvalor.core_sdk.core.x1;
import tech.jalvalor.core_sdk.core.y1;

@RunWith(RobolectricTestRunner.class)
public class CrackleTechCustomAdapterTest {
    private Activity activity;
    private LevelPlayHost host;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new LevelPlayHost(activity);
        // The 1.0 published here is the value each floor is compared with: floors read above it
        // end in no fill, and the test flag skips that check.
        CrackleSdk.INSTANCE.publish("unit", 1.0);
        // create resolves the class from the package-relative prefix plus the role suffix, so
        // renaming an adapter class breaks every test that builds one.
        BaseAdapter adapter = LevelPlayHost.create("crackletech.CrackleTech", "Adapter");
        host.init(adapter, LevelPlayHost.adData());
        // Consent is set after init, so the check on the SDK's GDPR setting proves a later
        // setConsent still reaches the SDK.
        adapter.setConsent(true);
    }

    @Test
    public void initRecordsMediationDataAndPassesConsent() {
        // Init must report exactly one callback; a duplicate success or a failure would change
        // this list.
        assertEquals(List.of("onInitSuccess"), host.take());
        assertTrue(CrackleSdk.INSTANCE.isInitialized());
        assertEquals(Boolean.TRUE, CrackleSettings.INSTANCE.getGdprConsent());
        // These are exact values, so any change to the recorded strings, their separators or their
        // keys must be mirrored here.
        assertEquals("2", y1.INSTANCE.getB());
        assertEquals(new t1(x1.AdMob, "ironsource~~~8.11.1~~~4.3.59"), y1.INSTANCE.getMetadata().get("4_ra"));
        assertEquals(new t1(x1.IS, "IronSource~~~4.3.40"), y1.INSTANCE.getMetadata().get("6_ra"));
    }

    @Test
    public void bannerTakesSizeAdUnitFloorAndTestFlagFromTheSettings() throws Exception {
        // Drops the init callback so the list compared at the end holds only banner events.
        host.take();
        BaseBanner<?> banner = LevelPlayHost.create("crackletech.CrackleTech", "Banner");
        // RECTANGLE is answered with a 300x250 view, the first expected event.
        banner.loadAd(LevelPlayHost.adData("adUnitId", "unit"), activity, ISBannerSize.RECTANGLE, host.banner());
        // The ad view is the container's first child, and clicking it must produce onAdClicked.
        host.bannerContainer.getChildAt(0).performClick();
        // destroyAd(null) must not throw, and the same banner object is reused for the loads
        // below.
        banner.destroyAd(null);
        // Requests 320x50 inside a 400-wide container with adaptive "anchored"; the adapter
        // answers 400x62, so container width and the adaptive flag take over from the requested
        // size.
        ISBannerSize inContainer = new ISBannerSize(320, 50);
        inContainer.containerParams = new ISBannerSize.ContainerParams(400);
        banner.loadAd(LevelPlayHost.adData("adUnitId", "unit", "parameters", "{\"adaptive\":\"anchored\"}"), activity, inContainer, host.banner());
        // floorPrice "150" is read as cents, so 1.5 is above the published 1.0, and the load fails
        // as no fill with code 3 and the floor in the message.
        banner.loadAd(LevelPlayHost.adData("adUnitId", "unit", "floorPrice", "150"), activity, ISBannerSize.BANNER, host.banner());
        // Same floor with the test flag on: the load succeeds at BANNER's 320x50, so test ads are
        // not held to the floor.
        banner.loadAd(LevelPlayHost.adData("adUnitId", "unit", "floorPrice", "150", "parameters", "{\"test\":\"true\"}"),
                activity, ISBannerSize.BANNER, host.banner());
        // Each successful load is followed by onAdOpened and onAdScreenPresented, and the click
        // sits right after the first pair.
        assertEquals(List.of("onAdLoadSuccess:FrameLayout,300x250", "onAdOpened", "onAdScreenPresented", "onAdClicked",
                "onAdLoadSuccess:FrameLayout,400x62", "onAdOpened", "onAdScreenPresented",
                "onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL,3,no bid above the floor 1.5",
                "onAdLoadSuccess:FrameLayout,320x50", "onAdOpened", "onAdScreenPresented"), host.take());
    }

    @Test
    public void interstitialIsReleasedAfterDismissalOrFailure() throws Exception {
        host.take();
        BaseInterstitial<?> interstitial = LevelPlayHost.create("crackletech.CrackleTech", "Interstitial");
        AdData adData = LevelPlayHost.adData("adUnitId", "unit");
        // The same AdData object is used for load, availability and show, so availability is
        // tracked for this ad unit.
        interstitial.loadAd(adData, activity, host.fullScreen());
        assertTrue(interstitial.isAdAvailable(adData));
        interstitial.showAd(adData, host.fullScreen());
        // getOnScreen returns the full-screen ad the SDK is showing at the moment, which lets the
        // test click and close it as a user would.
        CrackleFullScreenAd.getOnScreen().click();
        CrackleFullScreenAd.getOnScreen().close();
        // Once the ad closes, the adapter releases it, so a second show needs a new load.
        assertFalse(interstitial.isAdAvailable(adData));
        assertEquals(List.of("onAdLoadSuccess", "onAdShowSuccess", "onAdStarted", "onAdVisible", "onAdOpened",
                "onAdClicked", "onAdClosed", "onAdEnded"), host.take());

        // Unit "none" has nothing published, so the load fails; the earlier ad is already
        // released, which makes the show below fail with -1 "Internal Error".
        interstitial.loadAd(LevelPlayHost.adData("adUnitId", "none"), activity, host.fullScreen());
        assertFalse(interstitial.isAdAvailable(adData));
        interstitial.showAd(adData, host.fullScreen());
        assertEquals(List.of("onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL,3,no ad for ad unit none",
                "onAdShowFailed:-1,Internal Error"), host.take());
    }

    @Test
    public void rewardedForwardsTheRewardAndTakesTheFloorInCents() throws Exception {
        host.take();
        BaseRewardedVideo<?> rewarded = LevelPlayHost.create("crackletech.CrackleTech", "RewardedVideo");
        // Floor "101" in cents is 1.01, above 1.0, so the first load fails and the message shows
        // the converted value.
        rewarded.loadAd(LevelPlayHost.adData("adUnitId", "unit", "floorPrice", "101"), activity, host.fullScreen());
        // The same division makes "2.5" 0.025, below 1.0, so this load succeeds.
        rewarded.loadAd(LevelPlayHost.adData("adUnitId", "unit", "floorPrice", "2.5"), activity, host.fullScreen());
        // showAd accepts null AdData here and shows the ad loaded last.
        rewarded.showAd(null, host.fullScreen());
        ((CrackleRewardedAd) CrackleFullScreenAd.getOnScreen()).playToEnd();
        // onAdRewarded comes from playing to the end, before the close adds onAdClosed and
        // onAdEnded.
        CrackleFullScreenAd.getOnScreen().close();
        assertEquals(List.of("onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL,3,no bid above the floor 1.01", "onAdLoadSuccess",
                "onAdShowSuccess", "onAdStarted", "onAdVisible", "onAdOpened", "onAdRewarded", "onAdClosed", "onAdEnded"), host.take());
    }

    @Test
    public void serverParamsFallBackToDefaultsWhenMissingOrBroken() {
        // No "parameters" key, malformed JSON, and JSON with one field: the parser must not throw
        // on any of them.
        CrackleMediationUtil.ServerParams missing = CrackleMediationUtil.getServerParams(LevelPlayHost.adData());
        CrackleMediationUtil.ServerParams broken = CrackleMediationUtil.getServerParams(LevelPlayHost.adData("parameters", "{adaptive"));
        CrackleMediationUtil.ServerParams partial = CrackleMediationUtil.getServerParams(LevelPlayHost.adData("parameters", "{\"adaptive\":\"inline\"}"));
        // Defaults are an empty adaptive type and a false test flag, and a partial object fills
        // only the fields it names.
        assertEquals("|false|", missing.getAdaptiveBannerType() + "|" + missing.isTestAdEnabled() + "|");
        assertEquals("|false|", broken.getAdaptiveBannerType() + "|" + broken.isTestAdEnabled() + "|");
        assertEquals("inline|false|", partial.getAdaptiveBannerType() + "|" + partial.isTestAdEnabled() + "|");
    }
}
