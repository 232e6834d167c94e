/*
 * Drives BannerAdWrapper as an app would. Each test starts an AdServer, points SdkConfig.serverUrl
 * at it and waits until the SDK has initialized. banner() builds a wrapper with a listener that
 * records events as strings and puts its ad view into the activity's content view. With no real
 * page loading, tests call the web view client's callbacks through the Robolectric shadow and then
 * check events, server hits, the started activity and the OMID session. After each test the server
 * is closed and Omid.activate(null) clears the activity that two tests set.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import com.iab.omid.library.crackletech.Omid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import tech.jalvalor.adserver.AdServer
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.SdkConfig
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState

/** The banner's jobs as an app runs them, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BannerAdWrapperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var server: AdServer
    /**
     * Filled by the listener in call order; tests compare the whole list, so an extra or duplicate
     * callback fails them.
     */
    private val events = mutableListOf<String>()
    private val listener = object : BannerAdWrapper.Listener {
        override fun onAdLoadFailed(message: String) { events += "failed:$message" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "clicked" }
    }

    @Before
    fun start() {
        server = AdServer(ApiRequests.encryptionKey)
        SdkConfig.serverUrl = server.url
        var done = false
        CrackleRtbSdk.initialize(activity, SdkConfig("adf")) { done = true }
        // Waits for the init callback so the bid requests in the tests reach the server just
        // started.
        waitFor { done }
    }

    @After
    fun stop() {
        server.close()
        Omid.activate(null)
    }

    /** A wrapper whose view is in the activity's layout. */
    private fun banner(adUnitId: String = "banner") = BannerAdWrapper(activity, adUnitId).also {
        it.listener = listener
        // Putting the view into a layout gives it a parent, which the renderer-gone test checks is
        // removed.
        activity.setContentView(FrameLayout(activity).apply { addView(it.adView) })
    }

    /**
     * Reads the client the wrapper installed on its web view, so the tests call the wrapper's own
     * handlers.
     */
    private fun BannerAdWrapper.client() = shadowOf(adView).webViewClient

    @Test
    fun bidIsLoadedIntoTheLayoutAndItsImpressionReportedOnce() {
        // Activating OMID with the activity is what lets the banner create the ad session checked
        // at the end.
        Omid.activate(activity)
        // Bid 1.5 clears the 1.0 floor passed to load, and its impression tracker points at the
        // server's /imp.
        server.bid("banner", 1.5, "<html>banner</html>", "impressionTracker" to "${server.url}/imp")
        val banner = banner()
        banner.load(1.0)
        waitFor { shadowOf(banner.adView).lastLoadDataWithBaseURL != null }
        // The page is the injected script followed by the bid's markup, unchanged.
        assertTrue(shadowOf(banner.adView).lastLoadDataWithBaseURL.data.endsWith("</script><html>banner</html>"))

        // A second page-finished call must not repeat the display, impression or tracker hit.
        repeat(2) { banner.client().onPageFinished(banner.adView, "about:blank") }
        waitFor { server.hits.isNotEmpty() }
        Thread.sleep(200)
        assertEquals(listOf("displayed", "impression"), events)
        assertEquals(listOf("/imp"), server.hits)
        assertEquals(AdState.DEFAULT, banner.adView.bannerAdState)
        // The session first records "loaded" and then "impression".
        assertEquals(listOf("loaded", "impression"), banner.adView.adSession!!.events.take(2))
    }

    /**
     * The shadow below records each script evaluated on the web view so the MRAID commands can be
     * checked in order.
     */
    @Test
    @Config(shadows = [ScriptRecordingWebView::class])
    fun mraidMarkupGetsTheMraidObjectFirstAndItsCommandsOnceThePageFinishes() {
        val markup = "<script>mraid.addEventListener('ready', function () { document.title = mraid.getState(); });</script>"
        val banner = banner()
        // This overload loads the markup as given, with no bid request.
        banner.load(markup)
        waitFor { shadowOf(banner.adView).lastLoadDataWithBaseURL != null }
        val page = shadowOf(banner.adView).lastLoadDataWithBaseURL.data
        // The MRAID object is defined in a script placed before the markup, so the markup's own
        // script can use it.
        assertTrue(page.startsWith("<script>") && page.endsWith("</script>$markup") && page.contains("window.mraid = {"))

        banner.client().onPageFinished(banner.adView, "about:blank")
        // Takes from each recorded script the function name between "try{mraid." and "(".
        val calls = Shadow.extract<ScriptRecordingWebView>(banner.adView).scripts.map { it.substringAfter("try{mraid.").substringBefore("(") }
        assertEquals(listOf("setPlacementType", "onReady", "onSizeChange", "onMaxSizeChange", "onPositionChange", "onStateChange",
            "onViewableChange"), calls)
        // Each command calls a function of the object the page got.
        calls.forEach { assertTrue(it, page.contains("    $it: function")) }
    }

    @Test
    fun loadWithoutBidReachesTheListener() {
        // The server has no bid for "no-bid", and the listener is told "No fill".
        banner("no-bid").load(1.0)
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed:No fill"), events)
    }

    @Test
    fun everyTapIsAClickButTheTrackersFireOnce() {
        val banner = banner()
        banner.load(AD_MARKUP)
        // No bid came from the server, so a copy with a click tracker is set on the wrapper by
        // hand.
        banner.bid = banner.bid.copy(clickTracker = "${server.url}/click")
        // Two taps give two clicks, but the tracker is hit only once, and the first tap opens the
        // URL in an ACTION_VIEW intent.
        repeat(2) { banner.client().shouldOverrideUrlLoading(banner.adView, "https://advertiser.example/") }
        waitFor { server.hits.isNotEmpty() }
        Thread.sleep(200)
        assertEquals(listOf("clicked", "clicked"), events)
        assertEquals(listOf("/click"), server.hits)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://advertiser.example/"), opened.data)

        shadowOf(activity).clearNextStartedActivities()
        // With navigation turned off, a tap starts no activity.
        banner.adView.navigationEnabled.set(false)
        banner.client().shouldOverrideUrlLoading(banner.adView, "https://advertiser.example/")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun goneRendererCleansTheAdUp() {
        Omid.activate(activity)
        val banner = banner()
        banner.load(AD_MARKUP)
        banner.client().onPageFinished(banner.adView, "about:blank")
        val session = banner.adView.adSession!!

        // Returning true reports the renderer crash as handled, and the handler must also finish
        // the OMID session and detach the view.
        assertTrue(banner.client().onRenderProcessGone(banner.adView, null))
        assertTrue(session.finished)
        assertNull(banner.adView.parent)
    }

    /** Keeps every script a web view evaluates, in order. */
    @Implements(WebView::class)
    class ScriptRecordingWebView : ShadowWebView() {
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // The script is kept before the normal handling runs, so the order matches the order
            // of calls.
            scripts += script
            super.evaluateJavascript(script, callback)
        }
    }

    private companion object {
        /**
         * The link target is the URL the click test taps.
         */
        const val AD_MARKUP = "<html><a href='https://advertiser.example/'>ad</a></html>"
    }
}
