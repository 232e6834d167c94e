/*
 * Tests the AdMob mediation adapter for banner, interstitial, rewarded and native ads backed by
 * the dravivan SDK, under Robolectric. Creatives are put into an in-memory AdInventory keyed by
 * placement id, and AdMob's callback interfaces are implemented by dynamic proxies. Every
 * callback, whether from the load callback or from a per-ad callback, is appended to one shared
 * calls list, so each test asserts a single ordered history of load, show, impression, click and
 * close. The placement id travels as the "parameter" server value, and the app key is read from
 * manifest metadata. Work posted to the main looper is only seen after idle().
 */
package com.dravivan.sdk.mediation.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.core.AdInventory;
import com.dravivan.sdk.core.DravivanAds;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.zmaticoo.sdk.flow.model.ComponentError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdapterTest {
    /**
     * Shared by the recorder proxies and by Load, so that the order of events across both kinds of
     * callback is kept.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * There is one adapter per test, because JUnit creates a new test object for each test method.
     */
    private final AdmobAdapter adapter = new AdmobAdapter();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The SDK and the adapter's init manager keep process-wide state: start each test as a new process.
        Field initialized = ZDravivanInitManager.class.getDeclaredField("initialized");
        // The flag is a private static AtomicBoolean, so it is reached by reflection. Clearing it
        // lets initialize take its start-up path again in this test.
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        DravivanAds.reset();
        AdInventory.clear();
        // Tag -1 is the value the coppa test treats as unspecified, so each test starts with no
        // child-directed setting.
        MobileAds.setRequestConfiguration(new RequestConfiguration(-1));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A valid key is the default; the init failure test clears it first.
        setAppKey("test-app-key");
    }

    @Test
    public void initFailureReachesAdMobAndFailsTheLoadWithItsMessageThenTheNextCallRetries() {
        // With a null key, init must fail, and a load tried afterwards must fail with the init
        // error's message wrapped inside its own, as the expected list shows.
        setAppKey(null);
        adapter.initialize(activity, recorder(InitializationCompleteCallback.class), Collections.emptyList());
        idle();
        AdInventory.put("b", creative(false));
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, params("b"), null),
                new Load<>(MediationBannerAdCallback.class));
        idle();
        setAppKey("test-app-key");
        // Restoring the key and initializing again succeeds, which shows that a failed init is not
        // remembered.
        adapter.initialize(activity, recorder(InitializationCompleteCallback.class), Collections.emptyList());
        idle();
        assertEquals(Arrays.asList("onInitializationFailed app key is empty",
                "onFailure zDravivan init failed, errorMsg = app key is empty",
                "onInitializationSucceeded"), calls);
    }

    @Test
    public void childDirectedTagSetsCoppaOnlyWhenSpecified() {
        // Pairs of {child-directed tag, expected coppa}: -1 stays unspecified, 1 gives 1, and both
        // 0 and 2 give 0, so only tag 1 turns coppa on.
        int[][] tagToCoppa = {{-1, -1}, {1, 1}, {0, 0}, {2, 0}};
        for (int[] pair : tagToCoppa) {
            // Reset before each pair so that each tag is applied to fresh SDK state rather than to
            // the previous pair's value.
            DravivanAds.reset();
            MobileAds.setRequestConfiguration(new RequestConfiguration(pair[0]));
            adapter.initialize(activity, recorder(InitializationCompleteCallback.class), Collections.emptyList());
            assertEquals("tag " + pair[0], pair[1], DravivanAds.getCoppa());
        }
    }

    @Test
    public void versionInfoComesFromTheSdkVersionAndNeedsThreeParts() {
        // Both version infos are derived from the SDK's version string.
        assertEquals("2.0.7", adapter.getSDKVersionInfo().toString());
        assertEquals("2.0.7", adapter.getVersionInfo().toString());
        // A two-part version cannot be split into major, minor and micro, so the adapter reports
        // 0.0.0. The finally block restores the version so later tests still see 2.0.7.
        DravivanAds.setSDKVersion("3.1");
        try {
            assertEquals("0.0.0", adapter.getSDKVersionInfo().toString());
        } finally {
            DravivanAds.setSDKVersion("2.0.7");
        }
    }

    @Test
    public void bannerHandsAdMobTheViewAndForwardsImpressionClickAndClose() {
        AdInventory.put("b", creative(false));
        Load<MediationBannerAd, MediationBannerAdCallback> load = new Load<>(MediationBannerAdCallback.class);
        // The "can_close_ad" extra asks for a close button, which the later
        // findViewWithTag("close") relies on.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, params("b"), extras("can_close_ad")), load);
        idle();
        View banner = load.ad.getView();
        // Attaching the banner to the window and idling is what produces reportAdImpression.
        activity.setContentView(banner);
        idle();
        banner.performClick();
        // As expected below, a single click yields reportAdClicked, onAdOpened and
        // onAdLeftApplication, and the close button yields onAdClosed.
        banner.findViewWithTag("close").performClick();
        assertEquals(Arrays.asList("onSuccess", "reportAdImpression", "reportAdClicked", "onAdOpened",
                "onAdLeftApplication", "onAdClosed"), calls);
    }

    @Test
    public void bannerWithoutExtrasHasNoCloseButtonAndAnUnknownPlacementFailsOnce() {
        AdInventory.put("b", creative(false));
        Load<MediationBannerAd, MediationBannerAdCallback> load = new Load<>(MediationBannerAdCallback.class);
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, params("b"), null), load);
        // An empty Bundle carries no placement id, so this load must fail exactly once with the
        // no-fill message, while the first load still succeeds.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, new Bundle(), null),
                new Load<>(MediationBannerAdCallback.class));
        idle();
        assertNull(load.ad.getView().findViewWithTag("close"));
        assertEquals(Arrays.asList("onSuccess", "onFailure no ad for this placement"), calls);
    }

    @Test
    public void interstitialShowsThenForwardsOpenImpressionClickAndClose() {
        AdInventory.put("i", creative(false));
        Load<MediationInterstitialAd, MediationInterstitialAdCallback> load =
                new Load<>(MediationInterstitialAdCallback.class);
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, params("i"), null), load);
        idle();
        // Showing opens the ad, and the impression is expected after onAdOpened, unlike the
        // banner, whose impression follows attachment.
        load.ad.showAd(activity);
        idle();
        actAsUser();
        assertEquals(Arrays.asList("onSuccess", "onAdOpened", "reportAdImpression", "reportAdClicked", "onAdClosed"), calls);
    }

    @Test
    public void interstitialLoadAndShowFailuresReachAdMobOnce() {
        // "none" has no creative in the inventory, so this load fails before any creative is
        // added.
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, params("none"), null),
                new Load<>(MediationInterstitialAdCallback.class));
        AdInventory.put("i", creative(false));
        Load<MediationInterstitialAd, MediationInterstitialAdCallback> load =
                new Load<>(MediationInterstitialAdCallback.class);
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, params("i"), null), load);
        idle();
        // Destroying the placement after the load leaves the loaded ad with nothing to show. Both
        // show calls are made, but only one onAdFailedToShow is expected, so the second call must
        // report nothing.
        InterstitialAd.destroy("i");
        load.ad.showAd(activity);
        load.ad.showAd(activity);
        idle();
        assertEquals(Arrays.asList("onFailure no ad for this placement", "onSuccess",
                "onAdFailedToShow no loaded ad to show"), calls);
    }

    @Test
    public void rewardedPlaysThroughGrantsTheDefaultRewardAndForwardsClickAndClose() {
        // creative(true) makes a video creative, which drives the onVideoStart and onVideoComplete
        // callbacks.
        AdInventory.put("r", creative(true));
        Load<MediationRewardedAd, MediationRewardedAdCallback> load = new Load<>(MediationRewardedAdCallback.class);
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, params("r"), null), load);
        idle();
        load.ad.showAd(activity);
        idle();
        actAsUser();
        // The default reward is granted after the video completes and before the click and close
        // driven by actAsUser.
        assertEquals(Arrays.asList("onSuccess", "onAdOpened", "reportAdImpression", "onVideoStart", "onVideoComplete",
                "onUserEarnedReward DEFAULT_REWARD", "reportAdClicked", "onAdClosed"), calls);
    }

    @Test
    public void nativeMapperIsCompleteBeforeSuccessThenTracksAndReleasesTheViews() throws Exception {
        AdInventory.put("n", creative(true));
        Load<UnifiedNativeAdMapper, MediationNativeAdCallback> load = new Load<>(MediationNativeAdCallback.class);
        // Native success can arrive later than a single looper idle, so the loop polls with 10 ms
        // sleeps and idles, up to 200 times (about two seconds), until onSuccess stores the
        // mapper.
        adapter.loadNativeAd(new MediationNativeAdConfiguration(activity, params("n"), null, null), load);
        for (int i = 0; i < 200 && load.ad == null; i++) {
            Thread.sleep(10);
            idle();
        }
        UnifiedNativeAdMapper mapper = load.ad;
        // Load records whether the media view and the AdChoices content were already set when
        // onSuccess ran.
        assertTrue("views set before onSuccess", load.viewsSetAtSuccess);
        assertEquals(Arrays.asList("Headline", "Body", "Install", "Advertiser", "https://ads.example/icon.png"),
                Arrays.asList(mapper.getHeadline(), mapper.getBody(), mapper.getCallToAction(), mapper.getAdvertiser(),
                        mapper.getIcon().getUri().toString()));
        assertTrue(mapper.hasVideoContent());
        // 1.5f is the aspect ratio given to creative().
        assertEquals(1.5f, mapper.getMediaContentAspectRatio(), 0f);

        FrameLayout container = new FrameLayout(activity);
        TextView headline = new TextView(activity);
        container.addView(headline);
        container.addView(mapper.getMediaView());
        // The clickable views map registers the headline under asset id "3001".
        mapper.trackViews(container, Collections.singletonMap("3001", headline), Collections.emptyMap());
        idle();
        // The click before untrackView is counted; the click after untracking must add nothing.
        headline.performClick();
        mapper.untrackView(container);
        headline.performClick();
        idle();
        // Untracking must empty the media view and remove it from the container.
        assertEquals(0, ((ViewGroup) mapper.getMediaView()).getChildCount());
        assertNull(mapper.getMediaView().getParent());
        assertEquals(Arrays.asList("onSuccess", "reportAdImpression", "onVideoPlay", "onVideoMute", "onVideoComplete",
                "reportAdClicked", "onAdLeftApplication"), calls);
    }

    @Test
    public void aNullSdkErrorStillGivesAdMobAnError() {
        // Even a null SDK error must produce an AdError with a non-null message.
        AdError error = AdmobUtils.createAdError((ComponentError) null);
        assertNotNull(error.getMessage());
        assertEquals("no ad for this placement",
                AdmobUtils.createAdError(new ComponentError(ComponentError.NO_FILL)).getMessage());
    }

    /**
     * Writes the key into the package's application metadata under "dravivan_app_key". A null key
     * stores null, which the init test expects to fail as "app key is empty".
     */
    private void setAppKey(String key) {
        Bundle metaData = new Bundle();
        metaData.putString("dravivan_app_key", key);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /**
     * Every test uses the same text and icon URI; only the video flag changes.
     */
    private static AdInventory.Creative creative(boolean video) {
        return new AdInventory.Creative("Headline", "Body", "Install", "Advertiser",
                Uri.parse("https://ads.example/icon.png"), video, 1.5f);
    }

    /**
     * "parameter" is the server parameter key that holds the placement id.
     */
    private static Bundle params(String placementId) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", placementId);
        return bundle;
    }

    private static Bundle extras(String flag) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(flag, true);
        return bundle;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks and then closes whichever full-screen ad the inventory is showing, idling after each
     * step so the callbacks are delivered.
     */
    private static void actAsUser() {
        AdInventory.clickFullScreenAd();
        idle();
        AdInventory.closeFullScreenAd();
        idle();
    }

    /** AdMob's side of a callback: records each call, with an error's message or the reward. */
    private <T> T recorder(Class<T> type) {
        // Each call appends the method name, plus the first argument when it is an AdError (its
        // message), a String or a RewardItem; any other first argument is left out, and only the
        // name is logged.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // args is null for methods that take no arguments.
            Object arg = args == null ? null : args[0];
            calls.add(method.getName() + (arg instanceof AdError ? " " + ((AdError) arg).getMessage()
                    : arg instanceof String || arg instanceof RewardItem ? " " + arg : ""));
            return null;
        }));
    }

    /**
     * AdMob's load callback: it records onSuccess and onFailure in the same list and keeps the
     * loaded ad so the test can drive it.
     */
    private class Load<A, C> implements MediationAdLoadCallback<A, C> {
        private final Class<C> callbackType;
        A ad;
        boolean viewsSetAtSuccess;

        Load(Class<C> callbackType) {
            this.callbackType = callbackType;
        }

        @Override
        public C onSuccess(A ad) {
            calls.add("onSuccess");
            this.ad = ad;
            if (ad instanceof UnifiedNativeAdMapper) {
                UnifiedNativeAdMapper mapper = (UnifiedNativeAdMapper) ad;
                // Checked at the moment of success, so the test can require the mapper to be
                // complete before AdMob receives it.
                viewsSetAtSuccess = mapper.getMediaView() != null && mapper.getAdChoicesContent() != null;
            }
            // Each success returns a new recorder of the ad-specific callback type, so later ad
            // events join the same history.
            return recorder(callbackType);
        }

        @Override
        public void onFailure(AdError error) {
            calls.add("onFailure " + error.getMessage());
        }
    }
}
