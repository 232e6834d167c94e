/*
 * Exercises the static native-ad bridge that a Unity game calls, using UnityPlayer.currentActivity
 * as its host and a registered game object as the receiver of its messages. setUp clears the ad
 * inventory and stocks one creative under "unit". It also registers receiver GO, which records
 * each message as "method payload", and creates a new current activity. Loads finish only when the
 * main looper idles. Show, hide and destroy change the view tree at once, so tests check them
 * through findViewById on R.id.native_ad_view. The ad type number given to load and show selects
 * which loaded ad and which layout are used.
 */
package com.solmera.nativeadplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdInventory;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdBridgeTest {
    /**
     * Every bridge callback is addressed to this game object name, so messages holds only what the
     * bridge sent to it.
     */
    private static final String GO = "AdReceiver";
    private final List<String> messages = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        AdInventory.clear();
        // The only stocked creative: loads for any other unit fail with code 3 "No fill.".
        AdInventory.put("unit", new AdInventory.Creative("Headline", "Body", null, null, 2f, null));
        UnityPlayer.addGameObject(GO, (method, message) -> messages.add(method + " " + message));
        // Each test gets a new activity, which is also set as UnityPlayer.currentActivity.
        activity = newActivity();
    }

    @Test
    public void loadFallsBackToTheSetAdUnitAndReportsLoadedOrFailed() {
        NativeAdBridge.setAdUnitId("unit");
        // An empty ad unit falls back to the unit set above, and the two-argument form loads type
        // 0.
        NativeAdBridge.loadNativeAd(GO, "");
        // "other" is not stocked, so this type-2 load reports failure with the same adType in its
        // payload.
        NativeAdBridge.loadNativeAd(GO, "other", 2);
        idle();
        assertEquals(Arrays.asList("OnNativeAdLoaded {\"adType\":0}",
                "OnNativeAdFailedToLoad {\"adType\":2,\"code\":3,\"message\":\"No fill.\"}"), messages);
    }

    @Test
    public void showCountsDownThenClosesByItselfAndWithoutACountdownTheUserCloses() {
        load(0);
        // The no-argument show uses type 0 with the default delay: the close button stays
        // invisible while the countdown shows the delay in seconds.
        NativeAdBridge.showNativeAd();
        View adView = activity.findViewById(R.id.native_ad_view);
        assertEquals(View.INVISIBLE, adView.findViewById(R.id.btnCloseAd).getVisibility());
        assertEquals(String.valueOf(NativeAdManager.DEFAULT_CLOSE_DELAY_SECONDS),
                ((TextView) adView.findViewById(R.id.txtCloseCountdown)).getText().toString());
        // The button reads "Learn more" although the creative stocked in setUp carries only
        // headline and body text.
        assertEquals("Learn more", ((TextView) adView.findViewById(R.id.ad_call_to_action)).getText().toString());
        // A tap on the headline counts as a click, and the third message confirms it.
        adView.findViewById(R.id.ad_headline).performClick();
        // The countdown is advanced one second per tick; after DEFAULT_CLOSE_DELAY_SECONDS ticks
        // the ad removes itself and reports closed.
        for (int second = 0; second < NativeAdManager.DEFAULT_CLOSE_DELAY_SECONDS; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNull(activity.findViewById(R.id.native_ad_view));

        // Delay 0 shows the close button at once, and the same loaded ad shows again, so a close
        // does not discard it.
        NativeAdBridge.showNativeAdByType(0, 0);
        View close = activity.findViewById(R.id.btnCloseAd);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertNull(activity.findViewById(R.id.native_ad_view));
        assertEquals(Arrays.asList("OnNativeAdLoaded {\"adType\":0}", "OnNativeAdShown {\"adType\":0}",
                "OnNativeAdClicked {\"adType\":0}", "OnNativeAdClosed {\"adType\":0}",
                "OnNativeAdShown {\"adType\":0}", "OnNativeAdClosed {\"adType\":0}"), messages);
    }

    @Test
    public void hideKeepsTheAdForALaterShowAndDestroyRemovesOneTypeOrAll() {
        load(0);
        load(1);
        // With both types loaded, type 1 uses a layout whose close button is btnClose, not
        // btnCloseAd.
        NativeAdBridge.showNativeAdByType(1, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnClose).getVisibility());
        // Hide removes the view but keeps the ad, which the show right after reuses.
        NativeAdBridge.hideNativeAd();
        assertNull(activity.findViewById(R.id.native_ad_view));
        NativeAdBridge.showNativeAdByType(1);
        // destroyNativeAd(1) removes the view and the type-1 ad, so the show on the next line
        // finds nothing.
        NativeAdBridge.destroyNativeAd(1);
        assertNull(activity.findViewById(R.id.native_ad_view));
        NativeAdBridge.showNativeAdByType(1);
        // Type 0 survives the destroy of type 1, which the btnCloseAd check proves.
        NativeAdBridge.showNativeAd(0);
        assertNotNull(activity.findViewById(R.id.btnCloseAd));
        // Without an argument, destroy drops every type, so showing type 0 afterwards does
        // nothing.
        NativeAdBridge.destroyNativeAd();
        NativeAdBridge.showNativeAd(0);
        assertNull(activity.findViewById(R.id.native_ad_view));
        // Three shows appear, from the calls before the hide, after the hide, and for type 0; the
        // shows made after a destroy send nothing.
        assertEquals(3, messages.stream().filter(m -> m.startsWith("OnNativeAdShown")).count());
    }

    @Test
    public void displaySettingsTakeEffectOnTheNextLoadOrShow() {
        load(0);
        // The settings are applied after the load, and the show right after must use them: the
        // assertions tie 3 to TOP|END, 6 to CENTER_CROP and the name to the layout with btnClose.
        NativeAdBridge.setAdChoicesPlacement(3);
        NativeAdBridge.setMediaAspectRatio(4);
        NativeAdBridge.setImageScaleType(6);
        NativeAdBridge.setLayoutName("layout_fsn");
        NativeAdBridge.showNativeAd(0);
        ViewGroup media = activity.findViewById(R.id.ad_media);
        assertNotNull("layout by name", activity.findViewById(R.id.btnClose));
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) media.getChildAt(0)).getScaleType());
        assertEquals(Gravity.TOP | Gravity.END, adChoicesGravity());
        // At an exact width of 900 the media is 450 high under these settings.
        assertEquals(450, measuredHeight(media));

        // After another load the settings no longer apply: AdChoices returns to BOTTOM|START and
        // the media is 900 high at the same width.
        load(0);
        NativeAdBridge.showNativeAd(0);
        assertEquals(Gravity.BOTTOM | Gravity.START, adChoicesGravity());
        assertEquals(900, measuredHeight(activity.findViewById(R.id.ad_media)));
    }

    @Test
    public void aNewActivityGetsANewManagerWithoutTheOldSettings() {
        NativeAdBridge.setAdUnitId("unit");
        load(0);
        // The new activity gets a new manager, so the ad loaded above and the unit set above are
        // gone.
        activity = newActivity();
        NativeAdBridge.showNativeAd(0);
        // A null ad unit has no fallback left, so the load fails for type 0; index 1 is used
        // because index 0 holds the first load's message.
        NativeAdBridge.loadNativeAd(GO, null);
        idle();
        assertNull(activity.findViewById(R.id.native_ad_view));
        assertEquals("OnNativeAdFailedToLoad {\"adType\":0,\"code\":3,\"message\":\"No fill.\"}", messages.get(1));
    }

    @Test
    public void withoutACurrentActivityTheBridgeDoesNothing() {
        // With no current activity every call returns early, and idling proves that no delayed
        // work sends a message either.
        UnityPlayer.currentActivity = null;
        NativeAdBridge.setAdUnitId("unit");
        NativeAdBridge.loadNativeAd(GO, "unit", 1);
        NativeAdBridge.showNativeAd();
        NativeAdBridge.destroyNativeAd();
        idle();
        assertEquals(0, messages.size());
    }

    @Test
    public void aLayoutNameThatIsNotALayoutFallsBackToTheAdTypesLayout() {
        load(0);
        // A name that matches no layout resource is ignored, and type 0's own layout (with
        // btnCloseAd) is used.
        NativeAdBridge.setLayoutName("no_such_layout");
        NativeAdBridge.showNativeAd(0);
        assertNotNull(activity.findViewById(R.id.btnCloseAd));
    }

    /**
     * Setting currentActivity here is what makes the bridge use this activity.
     */
    private Activity newActivity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = a;
        return a;
    }

    /**
     * Loads the stocked unit and idles so the load result has arrived before the test goes on.
     */
    private void load(int adType) {
        NativeAdBridge.loadNativeAd(GO, "unit", adType);
        idle();
    }

    /**
     * The AdChoices label is the last child added to the ad view and is checked by its text before
     * its gravity is read from its FrameLayout params.
     */
    private int adChoicesGravity() {
        ViewGroup adView = activity.findViewById(R.id.native_ad_view);
        View adChoices = adView.getChildAt(adView.getChildCount() - 1);
        assertEquals("AdChoices", ((TextView) adChoices).getText().toString());
        return ((FrameLayout.LayoutParams) adChoices.getLayoutParams()).gravity;
    }

    /**
     * The width is fixed at 900 and the height is left unspecified, so the result shows the height
     * the media view chooses for that width.
     */
    private static int measuredHeight(View media) {
        media.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return media.getMeasuredHeight();
    }

    /**
     * Runs everything posted to the main looper, which is where load results arrive.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
