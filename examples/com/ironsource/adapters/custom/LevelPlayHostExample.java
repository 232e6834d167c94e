/*
 * Acts as LevelPlay for four custom networks under Robolectric. It first fills each network's ad
 * inventory. Then, for each network, it builds that network's adapter classes by name through
 * LevelPlayHost, initializes, and loads and shows the formats exercised for it. One LevelPlayHost
 * supplies the listeners and the banner container for every step. Its echo prefix is reset before
 * each step, so printed callbacks are tagged with the network and format. settle idles the main
 * looper after calls that may post work there, so callbacks print in call order.
 */
package com.ironsource.adapters.custom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ascendx.ads.AscendXInterstitialAd;
import com.blueseasx.sdk.BlueseasxSDK;
import com.blueseasx.sdk.InterstitialAd;
import com.blueseasx.sdk.RewardVideoAd;
import com.dravivan.sdk.core.AdInventory;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.ads.CrackleFullScreenAd;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;

/**
 * Does LevelPlay's part for each custom network: init, then load and show each format the network
 * offers, acting as the user on each shown ad, and prints every callback.
 * Run: mvn -B test -Dtest=LevelPlayHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class LevelPlayHostExample {
    /**
     * Set at the start of run and shared by every helper below, which is why they are instance
     * fields rather than locals.
     */
    private Activity activity;
    private LevelPlayHost host;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new LevelPlayHost(activity);
        // What each network's ad server holds.
        BlueseasxSDK.publish("bs-app", "bs-banner", "bs-interstitial", "bs-rewarded");
        CrackleSdk.INSTANCE.publish("ck-unit", 1.2);
        AdInventory.put("dv-interstitial", new AdInventory.Creative("Headline", "Body", "Install", "Dravivan", null, false, 1f));
        AscendXInterstitialAd.publish("ax-interstitial");

        // Each network's init runs before its loads. The network string plus a suffix such as
        // "Adapter" or "Banner" is what LevelPlayHost.create uses to build each object.
        init("bluesea.BlueSea", LevelPlayHost.adData("app_id", "bs-app"));
        banner("bluesea.BlueSea", LevelPlayHost.adData("placement_id", "bs-banner"), ISBannerSize.BANNER);
        interstitial("bluesea.BlueSea", LevelPlayHost.adData("placement_id", "bs-interstitial"),
                () -> InterstitialAd.onScreen().click(), () -> InterstitialAd.onScreen().close());
        // The watch action casts the on-screen ad to RewardVideoAd, so it assumes the rewarded
        // show put that type on screen.
        rewarded("bluesea.BlueSea", LevelPlayHost.adData("placement_id", "bs-rewarded"),
                () -> ((RewardVideoAd) InterstitialAd.onScreen()).playToEnd(), () -> InterstitialAd.onScreen().close());

        // This network gets empty init data. Its banner and rewarded requests pass the floor price
        // and a JSON parameters string as plain text values.
        init("crackletech.CrackleTech", LevelPlayHost.adData());
        banner("crackletech.CrackleTech", LevelPlayHost.adData("adUnitId", "ck-unit", "floorPrice", "100",
                "parameters", "{\"adaptive\":\"anchored\"}"), ISBannerSize.BANNER);
        interstitial("crackletech.CrackleTech", LevelPlayHost.adData("adUnitId", "ck-unit"),
                () -> CrackleFullScreenAd.getOnScreen().click(), () -> CrackleFullScreenAd.getOnScreen().close());
        rewarded("crackletech.CrackleTech", LevelPlayHost.adData("adUnitId", "ck-unit", "parameters", "{\"test\":\"true\"}"),
                () -> ((CrackleRewardedAd) CrackleFullScreenAd.getOnScreen()).playToEnd(), () -> CrackleFullScreenAd.getOnScreen().close());

        // Only init and an interstitial are run for this network and the last one.
        init("dravivan.Dravivan", LevelPlayHost.adData("app_key", "dv-key"));
        interstitial("dravivan.Dravivan", LevelPlayHost.adData("placement_id", "dv-interstitial"),
                AdInventory::clickFullScreenAd, AdInventory::closeFullScreenAd);

        init("ascendx.AscendX", LevelPlayHost.adData());
        interstitial("ascendx.AscendX", LevelPlayHost.adData("placement_id", "ax-interstitial"),
                () -> AscendXInterstitialAd.onScreen().click(), () -> AscendXInterstitialAd.onScreen().close());
    }

    private void init(String network, AdData adData) throws ReflectiveOperationException {
        BaseAdapter adapter = LevelPlayHost.create(network, "Adapter");
        // The versions are printed before init, so they come from the newly created adapter alone.
        System.out.println("== " + network + ": adapter " + adapter.getAdapterVersion() + ", SDK " + adapter.getNetworkSDKVersion());
        host.echo = "[" + network + " init] ";
        host.init(adapter, adData);
        settle();
    }

    private void banner(String network, AdData adData, ISBannerSize size) throws ReflectiveOperationException {
        BaseBanner<?> banner = LevelPlayHost.create(network, "Banner");
        host.echo = "[" + network + " banner] ";
        // The click below reads child 0 of host.bannerContainer, so the listener from
        // host.banner() is expected to put the loaded view there. With no child, that click throws
        // NullPointerException.
        banner.loadAd(adData, activity, size, host.banner());
        settle();
        System.out.println(host.echo + "(user taps the banner)");
        host.bannerContainer.getChildAt(0).performClick();
        // destroyAd runs before the container is cleared. removeAllViews then empties the shared
        // container, so the next network's banner is again child 0.
        banner.destroyAd(adData);
        host.bannerContainer.removeAllViews();
    }

    private void interstitial(String network, AdData adData, Runnable click, Runnable close) throws ReflectiveOperationException {
        BaseInterstitial<?> interstitial = LevelPlayHost.create(network, "Interstitial");
        host.echo = "[" + network + " interstitial] ";
        interstitial.loadAd(adData, activity, host.fullScreen());
        settle();
        // Availability is printed after the load has settled and before the show.
        System.out.println(host.echo + "isAdAvailable = " + interstitial.isAdAvailable(adData));
        interstitial.showAd(adData, host.fullScreen());
        actAsUser(click, close);
        // The interstitial is disposed after the user has closed it; the rewarded flow below makes
        // no dispose call.
        interstitial.disposeAd(adData);
    }

    private void rewarded(String network, AdData adData, Runnable watch, Runnable close) throws ReflectiveOperationException {
        BaseRewardedVideo<?> rewarded = LevelPlayHost.create(network, "RewardedVideo");
        host.echo = "[" + network + " rewarded] ";
        rewarded.loadAd(adData, activity, host.fullScreen());
        settle();
        System.out.println(host.echo + "isAdAvailable = " + rewarded.isAdAvailable(adData));
        rewarded.showAd(adData, host.fullScreen());
        actAsUser(watch, close);
    }

    /** The user taps (or watches to the end) and then closes the shown ad. */
    private void actAsUser(Runnable first, Runnable close) {
        // The first settle lets callbacks posted by showAd print before the tap or watch. The
        // later settles keep each action's callbacks ahead of the next printout.
        settle();
        first.run();
        settle();
        System.out.println(host.echo + "(user closes the ad)");
        close.run();
        settle();
    }

    /** Runs the callbacks that the SDKs posted to the main thread. */
    private static void settle() {
        // Runs only the tasks that are due now; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
