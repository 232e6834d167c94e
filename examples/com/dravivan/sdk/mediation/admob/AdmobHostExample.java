/*
 * Plays AdMob's part against AdmobAdapter under Robolectric. It writes the app key into the
 * manifest meta-data, sets a child-directed request configuration and puts creatives into
 * AdInventory keyed by placement. It then initializes the adapter and runs banner, interstitial,
 * rewarded and native loads. Each load goes through a Load callback, which keeps the ad and
 * returns a printing proxy for that ad's events. Shows and user actions follow each load, and each
 * step idles the main looper so posted callbacks run in order. A final load asks for a placement
 * that has no creative.
 */
package com.dravivan.sdk.mediation.admob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravivan.sdk.core.AdInventory;
import com.dravivan.sdk.core.DravivanAds;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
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
import com.google.android.gms.ads.nativead.NativeAdOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

/**
 * Does AdMob's part for the Dravivan adapter: creates it, initializes it, loads and shows one ad of each
 * format through the stand-ins, acts as the user, and prints every callback.
 * Run: mvn -B test -Dtest=AdmobHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdmobHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's manifest meta-data and AdMob request configuration; the network's ad server stock.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = bundle("dravivan_app_key", "example-app-key");
        // This is set before initialize, so the COPPA printout below shows what the adapter passed
        // on from this configuration.
        MobileAds.setRequestConfiguration(new RequestConfiguration(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE));
        // Each of these placements gets a creative that holds only a headline, with null or false
        // in the other fields and 0 as the last argument.
        for (String placement : new String[]{"banner-1", "inter-1", "reward-1"}) {
            AdInventory.put(placement, new AdInventory.Creative("Play " + placement, null, null, null, null, false, 0));
        }
        // Only the native placement gets a full creative, because the native printout below
        // dereferences getIcon() without a null check.
        AdInventory.put("native-1", new AdInventory.Creative("Solitaire", "Relax with a card game", "Install",
                "Jalvalor Games", Uri.parse("https://ads.example/icon.png"), true, 1.78f));

        AdmobAdapter adapter = new AdmobAdapter();
        // The proxy answers every InitializationCompleteCallback method with a print and null, and
        // the empty list passes no mediation configurations.
        adapter.initialize(activity, printing(InitializationCompleteCallback.class, "init"), Collections.emptyList());
        idle();
        System.out.println("COPPA sent to Dravivan: " + DravivanAds.getCoppa());
        System.out.println("SDK version " + adapter.getSDKVersionInfo() + ", adapter version " + adapter.getVersionInfo());

        // Load is both the MediationAdLoadCallback and the holder of the ad, and banner.ad stays
        // null until onSuccess runs.
        Load<MediationBannerAd, MediationBannerAdCallback> banner = new Load<>("banner", MediationBannerAdCallback.class);
        // The first Bundle carries the placement under "parameter". The close click below looks
        // for a view tagged "close" inside the banner, and findViewWithTag returns null if there
        // is none.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, bundle("parameter", "banner-1"),
                bundle("can_close_ad", true)), banner);
        idle();
        // If onFailure ran instead of onSuccess, banner.ad is still null and this line throws.
        View bannerView = banner.ad.getView();
        // The banner view becomes the activity's whole content, so the clicks below act on an
        // attached view.
        activity.setContentView(bannerView);
        idle();
        bannerView.performClick();
        bannerView.findViewWithTag("close").performClick();
        idle();

        Load<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial =
                new Load<>("interstitial", MediationInterstitialAdCallback.class);
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, bundle("parameter", "inter-1"), null),
                interstitial);
        idle();
        interstitial.ad.showAd(activity);
        idle();
        // AdInventory acts on the full-screen ad it currently holds as shown, so this call must
        // come after showAd and its idle.
        actAsUserOnFullScreenAd();

        Load<MediationRewardedAd, MediationRewardedAdCallback> rewarded =
                new Load<>("rewarded", MediationRewardedAdCallback.class);
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, bundle("parameter", "reward-1"), null), rewarded);
        idle();
        rewarded.ad.showAd(activity);
        idle();
        actAsUserOnFullScreenAd();

        Load<UnifiedNativeAdMapper, MediationNativeAdCallback> nativeAd = new Load<>("native", MediationNativeAdCallback.class);
        // The NativeAdOptions carry VideoOptions(true) into the native configuration.
        NativeAdOptions options = new NativeAdOptions.Builder().setVideoOptions(new VideoOptions(true)).build();
        adapter.loadNativeAd(new MediationNativeAdConfiguration(activity, bundle("parameter", "native-1"), null, options),
                nativeAd);
        // A single idle does not finish the native load, so this loop polls up to 100 times,
        // sleeping 10 ms each time (about one second in all). It stops as soon as onSuccess has
        // set nativeAd.ad. If that never happens, mapper is null and the printout throws.
        for (int i = 0; i < 100 && nativeAd.ad == null; i++) {
            Thread.sleep(10);
            idle();
        }
        UnifiedNativeAdMapper mapper = nativeAd.ad;
        System.out.println("native assets: " + mapper.getHeadline() + " | " + mapper.getBody() + " | "
                + mapper.getCallToAction() + " | " + mapper.getAdvertiser() + " | icon " + mapper.getIcon().getUri()
                + " | video " + mapper.hasVideoContent() + " " + mapper.getMediaContentAspectRatio());
        // AdMob renders the assets into its own views and hands them back to the mapper.
        FrameLayout container = new FrameLayout(activity);
        TextView headline = new TextView(activity);
        headline.setText(mapper.getHeadline());
        container.addView(headline);
        // The media view and the AdChoices content are added after the headline, so all three are
        // in the container passed to trackViews.
        container.addView(mapper.getMediaView());
        container.addView(mapper.getAdChoicesContent());
        activity.setContentView(container);
        // Registers the container with the mapper, mapping asset id "3001" to the headline view
        // and passing no non-clickable views. The headline is then clicked as a registered view.
        mapper.trackViews(container, Collections.singletonMap("3001", headline), Collections.emptyMap());
        idle();
        headline.performClick();
        idle();
        // untrackView runs before the media view's children are counted, so the printout shows
        // what untracking left there. The cast assumes getMediaView returns a ViewGroup.
        mapper.untrackView(container);
        idle();
        System.out.println("after untrackView, media view children: " + ((ViewGroup) mapper.getMediaView()).getChildCount());

        Load<MediationInterstitialAd, MediationInterstitialAdCallback> unstocked =
                new Load<>("interstitial (unstocked)", MediationInterstitialAdCallback.class);
        // "none" was never put into AdInventory. Load prints whichever of onSuccess or onFailure
        // the adapter calls.
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, bundle("parameter", "none"), null),
                unstocked);
        idle();
    }

    /**
     * Clicks and then closes the current full-screen ad, idling after each action so the click
     * callbacks print before the close callbacks.
     */
    private static void actAsUserOnFullScreenAd() {
        AdInventory.clickFullScreenAd();
        idle();
        AdInventory.closeFullScreenAd();
        idle();
    }

    /**
     * Runs the tasks queued on the main looper that are due now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a one-entry Bundle: Boolean values are stored with putBoolean and any other value is
     * cast to String, so any other type throws ClassCastException.
     */
    private static Bundle bundle(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else {
            bundle.putString(key, (String) value);
        }
        return bundle;
    }

    /** An AdMob callback that prints each call it gets. */
    private static <T> T printing(Class<T> type, String format) {
        // The proxy implements only the given interface and prints each method's name with its
        // arguments. It returns null, which suits void methods but would throw
        // NullPointerException for a method whose return type is primitive.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println(format + ": " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            return null;
        }));
    }

    /** AdMob's side of one load: keeps the ad and hands back a printing callback for its events. */
    private static class Load<A, C> implements MediationAdLoadCallback<A, C> {
        private final String format;
        private final Class<C> callbackType;
        /**
         * Left package-private and mutable so the test can read it directly. It holds the ad from
         * the latest onSuccess.
         */
        A ad;

        Load(String format, Class<C> callbackType) {
            this.format = format;
            this.callbackType = callbackType;
        }

        @Override
        public C onSuccess(A ad) {
            System.out.println(format + ": onSuccess " + ad.getClass().getSimpleName());
            this.ad = ad;
            // Each call returns a new printing proxy, so every event the adapter reports for this
            // ad prints with this load's format label.
            return printing(callbackType, format);
        }

        @Override
        public void onFailure(AdError error) {
            System.out.println(format + ": onFailure " + error);
        }
    }
}
