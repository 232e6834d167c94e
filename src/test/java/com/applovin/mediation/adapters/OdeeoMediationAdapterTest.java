/*
 * Exercises the adapter that brings the Odeeo SDK into MAX ad view loading, under Robolectric.
 * Each test drives initialize, loadAdViewAd and onDestroy and records every MAX callback as a
 * short string, so it can compare the exact order of events. Queued work only runs when the main
 * looper is idled, so an assertion made before an idle checks what happened synchronously, and one
 * made after it checks the finished asynchronous path. SDK start-up and the placement set are
 * singletons, so their state is shared by all the tests in the process.
 */
package com.applovin.mediation.adapters;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import io.odeeo.sdk.OdeeoAdManager;
import io.odeeo.sdk.OdeeoSDK;
import io.odeeo.sdk.displaybanner.listener.LoadFailReason;
import io.odeeo.sdk.displaybanner.listener.ShowFailReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OdeeoMediationAdapterTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A new, fully set up activity per test supplies both the context and the activity passed
        // to initialize and load.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This placement is the one that successful loads use below; "empty" is never added, which
        // is how the no-fill case arises.
        OdeeoAdManager.INSTANCE.getPlacementsWithAds().add("stocked");
        // Every test starts the SDK the same way, so whichever runs first starts it with this flag.
        AppLovinPrivacySettings.setDoNotSell(true);
    }

    @Test
    public void initializeFailsAtOnceWithoutAppIdElseReportsInitializingThenSuccess() {
        List<String> calls = new ArrayList<>();
        // An empty Bundle has no app id, so the failure must be reported synchronously, with no
        // looper idle and no INITIALIZING status before it.
        new OdeeoMediationAdapter(new AppLovinSdk()).initialize(Bundle::new, activity,
                (status, message) -> calls.add(status + ":" + message));
        assertEquals(Arrays.asList("INITIALIZED_FAILURE:API KEY missing"), calls);

        calls.clear();
        // The helper idles the looper, so the interim INITIALIZING status and the later success
        // are both captured, in that order.
        initialize(new OdeeoMediationAdapter(new AppLovinSdk()), calls);
        assertEquals(Arrays.asList("INITIALIZING:null", "INITIALIZED_SUCCESS:null"), calls);
        // Confirms that the do-not-sell flag set in setUp reached the SDK when it started.
        assertEquals(Boolean.TRUE, OdeeoSDK.INSTANCE.getStartedWithDoNotSell());

        // The SDK is up now: a second adapter hears success without waiting for the SDK.
        calls.clear();
        // No looper idle follows this call, so the assertion below only passes if both statuses
        // are delivered inside the initialize call itself.
        new OdeeoMediationAdapter(new AppLovinSdk()).initialize(() -> appId("app-1"), activity,
                (status, message) -> calls.add(status + ":" + message));
        assertEquals(Arrays.asList("INITIALIZING:null", "INITIALIZED_SUCCESS:null"), calls);
    }

    @Test
    public void adViewIsLoadedOnlyOnceShownAndForwardsClickAndClose() {
        OdeeoMediationAdapter adapter = startedAdapter();
        Recorder max = new Recorder();
        // A null placement id is reported at once as a configuration error, with nothing queued on
        // the looper.
        adapter.loadAdViewAd(() -> null, MaxAdFormat.BANNER, activity, max);
        assertEquals(Arrays.asList("loadFailed " + MaxAdapterError.INVALID_CONFIGURATION), max.calls);

        max.calls.clear();
        adapter.loadAdViewAd(() -> "stocked", MaxAdFormat.BANNER, activity, max);
        // The load is queued on the main looper, and idling runs it so that the loaded view and
        // the displayed event arrive.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "displayed"), max.calls);

        // The view is given a parent so that the test can check afterwards that onDestroy detaches
        // it again.
        FrameLayout container = new FrameLayout(activity);
        container.addView(max.view);
        max.view.performClick();
        // Destroy must both report the view as hidden and remove it from its parent, which the
        // next two assertions check.
        adapter.onDestroy();
        assertEquals(Arrays.asList("loaded", "displayed", "clicked", "hidden"), max.calls);
        assertNull(max.view.getParent());
    }

    @Test
    public void loadAndShowFailuresReachMaxMapped() {
        OdeeoMediationAdapter adapter = startedAdapter();
        Recorder noFill = new Recorder();
        // Because "empty" was never added to the placements with ads, this load ends in NO_FILL.
        adapter.loadAdViewAd(() -> "empty", MaxAdFormat.BANNER, activity, noFill);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("loadFailed " + MaxAdapterError.NO_FILL), noFill.calls);

        Recorder finishing = new Recorder();
        adapter.loadAdViewAd(() -> "stocked", MaxAdFormat.BANNER, activity, finishing);
        // Finishing the activity before the queued load runs must give a display failure instead
        // of a loaded callback, since the show mapper turns ACTIVITY_FINISHING into
        // AD_DISPLAY_FAILED.
        activity.finish();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("displayFailed " + MaxAdapterError.AD_DISPLAY_FAILED), finishing.calls);
    }

    @Test
    public void destroyCancelsAQueuedLoadAndDropsTheUnit() {
        OdeeoMediationAdapter adapter = startedAdapter();
        Recorder max = new Recorder();
        adapter.loadAdViewAd(() -> "stocked", MaxAdFormat.BANNER, activity, max);
        // Destroying before the looper runs must cancel the queued load, so no callback at all
        // reaches the recorder.
        adapter.onDestroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), max.calls);

        // The same adapter loads again after a destroy; this time the destroy comes after the load
        // has completed.
        adapter.loadAdViewAd(() -> "stocked", MaxAdFormat.BANNER, activity, max);
        shadowOf(getMainLooper()).idle();
        adapter.onDestroy();
        max.calls.clear();
        // After the destroy, clicks on the old view must no longer be forwarded, so the cleared
        // list stays empty.
        max.view.performClick();
        assertEquals(new ArrayList<String>(), max.calls);
    }

    @Test
    public void adapterInstancesSharingAPlacementGetTheirOwnUnits() {
        OdeeoMediationAdapter first = startedAdapter();
        // This second adapter is never initialized itself; it relies on the SDK that the first
        // adapter already started, which is shared process state.
        OdeeoMediationAdapter second = new OdeeoMediationAdapter(new AppLovinSdk());
        Recorder one = new Recorder();
        Recorder two = new Recorder();
        first.loadAdViewAd(() -> "stocked", MaxAdFormat.BANNER, activity, one);
        second.loadAdViewAd(() -> "stocked", MaxAdFormat.BANNER, activity, two);
        shadowOf(getMainLooper()).idle();
        // Each adapter must build its own view for the same placement, and the click check below
        // confirms that their listeners are not crossed.
        assertNotSame(one.view, two.view);

        one.view.performClick();
        assertEquals(Arrays.asList("loaded", "displayed", "clicked"), one.calls);
        assertEquals(Arrays.asList("loaded", "displayed"), two.calls);
    }

    @Test
    public void eachFailReasonMapsToItsMaxError() {
        // Both mappers are singletons; assertSame requires the exact MaxAdapterError constant to
        // be returned, not just an equal value.
        assertSame(MaxAdapterError.NOT_INITIALIZED, LoadFailReasonToMaxAdapterErrorMapper.INSTANCE.map(LoadFailReason.NOT_INITIALIZED));
        assertSame(MaxAdapterError.NO_FILL, LoadFailReasonToMaxAdapterErrorMapper.INSTANCE.map(LoadFailReason.NO_FILL));
        assertSame(MaxAdapterError.AD_NOT_READY, ShowFailReasonToMaxAdapterErrorMapper.INSTANCE.map(ShowFailReason.NOT_LOADED));
        assertSame(MaxAdapterError.AD_DISPLAY_FAILED,
                ShowFailReasonToMaxAdapterErrorMapper.INSTANCE.map(ShowFailReason.ACTIVITY_FINISHING));
    }

    /**
     * Returns an adapter whose SDK start-up has already completed, so that tests which load ads
     * need no init assertions of their own.
     */
    private OdeeoMediationAdapter startedAdapter() {
        OdeeoMediationAdapter adapter = new OdeeoMediationAdapter(new AppLovinSdk());
        initialize(adapter, new ArrayList<>());
        return adapter;
    }

    private void initialize(OdeeoMediationAdapter adapter, List<String> calls) {
        // The app id is passed as the "app_id" server parameter, and the looper is idled so
        // start-up completes before the helper returns.
        adapter.initialize(() -> appId("app-1"), activity, (status, message) -> calls.add(status + ":" + message));
        shadowOf(getMainLooper()).idle();
    }

    private static Bundle appId(String appId) {
        Bundle bundle = new Bundle();
        bundle.putString("app_id", appId);
        return bundle;
    }

    /**
     * MAX's side of an ad view: it records each callback as a short string, with any error
     * appended, and keeps the last loaded view so tests can click it and check its parent.
     */
    private static class Recorder implements MaxAdViewAdapterListener {
        final List<String> calls = new ArrayList<>();
        View view;

        @Override public void onAdViewAdLoaded(View adView) { view = adView; calls.add("loaded"); }
        @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { calls.add("loadFailed " + error); }
        @Override public void onAdViewAdDisplayed() { calls.add("displayed"); }
        @Override public void onAdViewAdDisplayFailed(MaxAdapterError error) { calls.add("displayFailed " + error); }
        @Override public void onAdViewAdClicked() { calls.add("clicked"); }
        @Override public void onAdViewAdHidden() { calls.add("hidden"); }
    }
}
