/*
 * Acts as a Unity game calling NativeAdBridge's static methods under Robolectric. It sets
 * UnityPlayer.currentActivity, registers a GameObject whose messages are printed, and puts one
 * native creative into AdInventory. It then loads and shows a default native ad, clicks its
 * call-to-action and advances the clock through the close countdown. Next it uses numbered loads
 * to show, hide, re-lay-out and destroy a full-screen type, and finally loads an unknown unit.
 * Views are looked up by resource id in the activity, so each check sees what the bridge attached.
 */
package com.solmera.nativeadplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdInventory;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Does the Unity game's part for the native-ad plugin: sets the current activity, calls NativeAdBridge as
 * C# does through AndroidJavaClass.CallStatic, acts as the player, and prints what reaches the GameObject.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String GAME_OBJECT = "NativeAdReceiver";

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any bridge call, so calls that need an activity find this one.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.addGameObject(GAME_OBJECT, (method, message) -> System.out.println(GAME_OBJECT + "." + method + "(" + message + ")"));
        AdInventory.put("native-unit", new AdInventory.Creative("Solitaire", "Relax with a card game", "Install",
                new ColorDrawable(Color.BLUE), 16f / 9, null));

        NativeAdBridge.setAdUnitId("native-unit");
        NativeAdBridge.loadNativeAd(GAME_OBJECT, null);
        idle();
        NativeAdBridge.showNativeAd();
        // If showNativeAd attached nothing, findViewById returns null and the countdown read below
        // throws.
        View shown = activity.findViewById(R.id.native_ad_view);
        System.out.println("shown; closes by itself in " + ((TextView) shown.findViewById(R.id.txtCloseCountdown)).getText() + " s");
        shown.findViewById(R.id.ad_call_to_action).performClick();
        // Advances the paused looper one second at a time, DEFAULT_CLOSE_DELAY_SECONDS times, so a
        // per-second countdown runs to its end. For example, a value of 5 gives five one-second
        // steps.
        for (int second = 0; second < NativeAdManager.DEFAULT_CLOSE_DELAY_SECONDS; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("after the countdown, on screen: " + (activity.findViewById(R.id.native_ad_view) != null));

        NativeAdBridge.setAdChoicesPlacement(0);
        NativeAdBridge.setImageScaleType(6);
        // The third argument, 1, is the same number later passed to showNativeAdByType and
        // destroyNativeAd(1).
        NativeAdBridge.loadNativeAd(GAME_OBJECT, "native-unit", 1);
        idle();
        NativeAdBridge.showNativeAdByType(1, 0);
        System.out.println("full-screen ad shown: " + (activity.findViewById(R.id.btnClose) != null));
        NativeAdBridge.hideNativeAd();
        System.out.println("after hide, on screen: " + (activity.findViewById(R.id.native_ad_view) != null));
        // The layout name is set before the second show of type 1, so that show can use it.
        NativeAdBridge.setLayoutName("layout_fsn_2");
        NativeAdBridge.showNativeAdByType(1, 5);
        NativeAdBridge.destroyNativeAd(1);
        System.out.println("after destroy(1), on screen: " + (activity.findViewById(R.id.native_ad_view) != null));

        // "unknown-unit" was never put into AdInventory, so the GameObject prints whatever the
        // bridge reports for it.
        NativeAdBridge.loadNativeAd(GAME_OBJECT, "unknown-unit", 2);
        idle();
        NativeAdBridge.destroyNativeAd();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
