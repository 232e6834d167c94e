/*
 * Walks the interstitial adapter through init, load, show, reshow, reload and dispose, with every
 * host callback checked in one ordered list at the end. The SDK posts its results to the main
 * looper, so the looper is idled after each step that needs them. DravivanAds.reset clears SDK
 * state and AdInventory.put stocks one creative under placement "inter", so a load for any other
 * placement gets no fill. Two static checks at the end cover error-type mapping and the reported
 * versions.
 */
package com.ironsource.adapters.custom.dravivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dravivan.sdk.core.AdInventory;
import com.dravivan.sdk.core.DravivanAds;
import com.ironsource.adapters.custom.LevelPlayHost;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DravivanCustomAdapterTest {

    @Test
    public void interstitialLoadsShowsAndDisposesPerPlacement() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LevelPlayHost host = new LevelPlayHost(activity);
        // Reset comes before stocking so state left by another test cannot make this one pass or
        // fail.
        DravivanAds.reset();
        AdInventory.put("inter", new AdInventory.Creative("Headline", "Body", "Install", "Advertiser", null, false, 1f));
        BaseAdapter adapter = LevelPlayHost.create("dravivan.Dravivan", "Adapter");
        // The same adapter is initialized twice: without "app_key" it fails with 20001, and the
        // second call with a key must still succeed.
        host.init(adapter, LevelPlayHost.adData());
        host.init(adapter, LevelPlayHost.adData("app_key", "key"));
        shadowOf(Looper.getMainLooper()).idle();
        BaseInterstitial<?> interstitial = LevelPlayHost.create("dravivan.Dravivan", "Interstitial");
        AdData adData = LevelPlayHost.adData("placement_id", "inter");
        // Placement "none" has no creative, which gives NO_FILL with code 20003 and leaves the
        // "inter" load below unaffected.
        interstitial.loadAd(LevelPlayHost.adData("placement_id", "none"), activity, host.fullScreen());
        interstitial.loadAd(adData, activity, host.fullScreen());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitial.isAdAvailable(adData));
        // The show is reported as onAdOpened before onAdShowSuccess, and the expected list keeps
        // that order.
        interstitial.showAd(adData, host.fullScreen());
        shadowOf(Looper.getMainLooper()).idle();
        // AdInventory clicks and closes whichever full-screen ad is showing, standing in for the
        // user.
        AdInventory.clickFullScreenAd();
        AdInventory.closeFullScreenAd();
        // A shown ad is used up, so showing again without a reload fails with 20004.
        interstitial.showAd(adData, host.fullScreen());
        // The reload still reports onAdLoadSuccess, but disposeAd right after must leave nothing
        // available for the placement.
        interstitial.loadAd(adData, activity, host.fullScreen());
        shadowOf(Looper.getMainLooper()).idle();
        interstitial.disposeAd(adData);
        assertFalse(interstitial.isAdAvailable(adData));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onInitFailed:20001,app key is empty", "onInitSuccess",
                "onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL,20003,no ad for this placement", "onAdLoadSuccess",
                "onAdOpened", "onAdShowSuccess", "onAdClicked", "onAdClosed",
                "onAdShowFailed:20004,no loaded ad to show", "onAdLoadSuccess"), host.take());
        // A null error maps to the internal error type instead of throwing.
        assertEquals(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, AdUtils.getErrorType(null));
        // Both version strings come from the adapter and are compared in one string.
        assertEquals("2.0.7 2.0.7.1-ir-8.11.1", adapter.getNetworkSDKVersion() + " " + adapter.getAdapterVersion());
    }
}
