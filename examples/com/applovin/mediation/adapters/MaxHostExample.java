/*
 * Plays the MAX host's role under Robolectric. It builds an activity with a FrameLayout container
 * and adds the placement to the collection that OdeeoAdManager.INSTANCE.getPlacementsWithAds()
 * returns. It then creates OdeeoMediationAdapter, initializes it with a server Bundle, loads a
 * BANNER ad view, clicks it and destroys the adapter, printing each callback and the container's
 * final child count. The main looper is idled after the init and after the load, so callbacks
 * posted there run before the next step starts.
 */
package com.applovin.mediation.adapters;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.sdk.AppLovinSdk;

import io.odeeo.sdk.OdeeoAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does MAX's part: creates the Odeeo adapter, initializes it, loads one ad view into the activity and
 * destroys it, printing every callback. Run: mvn -B test -Dtest=MaxHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class MaxHostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // This string is also what the ad unit supplier in the load below returns, so the two must
        // change together.
        OdeeoAdManager.INSTANCE.getPlacementsWithAds().add("banner-placement");

        OdeeoMediationAdapter adapter = new OdeeoMediationAdapter(new AppLovinSdk());
        System.out.println("adapter " + adapter.getAdapterVersion() + ", sdk " + adapter.getSdkVersion());
        Bundle server = new Bundle();
        server.putString("app_id", "example-app");
        // The parameters supplier returns the same Bundle holding only app_id, and the completion
        // lambda prints the status and message it receives.
        adapter.initialize(() -> server, activity, (status, message) -> System.out.println("initialize: " + status + " " + message));
        // Runs the work that initialization posted to the main looper, so the init result prints
        // before the load begins.
        shadowOf(getMainLooper()).idle();

        adapter.loadAdViewAd(() -> "banner-placement", MaxAdFormat.BANNER, activity, new MaxAdViewAdapterListener() {
            @Override public void onAdViewAdLoaded(View adView) {
                System.out.println("onAdViewAdLoaded: " + adView);
                // Adding the view here is what lets the click and the final child count below find
                // it.
                container.addView(adView);
            }
            @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { System.out.println("onAdViewAdLoadFailed: " + error); }
            @Override public void onAdViewAdDisplayed() { System.out.println("onAdViewAdDisplayed"); }
            @Override public void onAdViewAdDisplayFailed(MaxAdapterError error) { System.out.println("onAdViewAdDisplayFailed: " + error); }
            @Override public void onAdViewAdClicked() { System.out.println("onAdViewAdClicked"); }
            @Override public void onAdViewAdHidden() { System.out.println("onAdViewAdHidden"); }
        });
        shadowOf(getMainLooper()).idle();

        System.out.println("user taps the banner");
        // If the load failed and nothing was added, getChildAt(0) returns null and this call
        // throws NullPointerException.
        container.getChildAt(0).performClick();
        System.out.println("MAX destroys the adapter");
        adapter.onDestroy();
        // Printed after onDestroy, so the output shows how many views the container still holds: 1
        // if the banner was added and nothing removed it.
        System.out.println("banners left on screen: " + container.getChildCount());
    }
}
