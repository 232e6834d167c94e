/*
 * Exercises the interstitial ad end to end: loads by markup, by floor price and from the shared
 * cache, then shows static, video, IMA and VPAID ads. It checks both what reaches the app's
 * listener and which tracker paths the local server receives. AppListener turns each callback into
 * a short tag, so a test can compare whole event sequences. waitFor pumps the Robolectric main
 * looper so posted callbacks and background results land before each assertion. Some state lives
 * in singletons and would otherwise leak between tests: SDK init, the interstitial cache,
 * PlayerConfig and the impression and click counters. start() resets or reuses that state, and the
 * static-ad test samples the counters before showing.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.adserver.AdServer
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.SdkConfig
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.core.offline.model.CacheEntry
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.PlayerConfig
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideoIMA
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideoVPAID

/** What the app's listener hears, in order. */
open class AppListener : CrackleRtbRewardedAdListener {
    /**
     * A CopyOnWriteArrayList lets callbacks that arrive on other threads append while the test
     * thread reads the list inside waitFor.
     */
    val events = CopyOnWriteArrayList<String>()
    override fun onAdLoadSucceeded(data: AdDataFullScreen) { events += "loaded:${data.price}" }
    override fun onAdLoadFailed(error: AdError, coreConfigParams: JsonObject?) { events += "failed:${error.code}" }
    override fun onAdFailedToDisplay(message: String) { events += "notShown:$message" }
    override fun onAdDisplayed() { events += "displayed" }
    override fun onAdImpression() { events += "impression" }
    override fun onAdClicked() { events += "clicked" }
    override fun onAdDismissed() { events += "dismissed" }
    override fun onUserRewarded(reward: CrackleReward) { events += "rewarded:${reward.amount}" }
}

/** Runs the main looper until [done], for up to 15 s. */
fun waitFor(done: () -> Boolean) {
    // The 15 s limit is wall-clock time, so background network work gets real time to finish while
    // the looper is pumped.
    val end = System.currentTimeMillis() + 15_000
    // Idling the shadowed main looper runs work posted to the main thread, such as listener
    // callbacks, and the 10 ms sleep yields to background threads between checks.
    while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    // done() is checked once more after the loop, so a condition that turns true right at the
    // deadline still passes.
    assertTrue("timed out", done())
}

/** The interstitial's jobs as an app calls them, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CrackleRtbInterstitialAdTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test-class instance per test, so each test gets its own server, which
     * stop() closes.
     */
    private val server = AdServer(ApiRequests.encryptionKey)
    private val url = server.url
    private val recorder = AppListener()
    /**
     * The single link here is the URL the click test passes to shouldOverrideUrlLoading and then
     * expects to see opened.
     */
    private val html = "<html><body><a href='https://landing.example'>ad</a></body></html>"

    /**
     * The default list mixes four types and bitrates so the media choice is visible, and a caller
     * can replace it, as the VPAID case does with a JavaScript file.
     */
    fun vast(media: String = """<MediaFile type="video/webm" bitrate="300">$url/300.webm</MediaFile>
        <MediaFile type="video/mp4" bitrate="1200">$url/1200.mp4</MediaFile><MediaFile type="video/mp4" bitrate="600">$url/600.mp4</MediaFile>
        <MediaFile type="video/ogg" bitrate="100">$url/100.ogg</MediaFile>""") = """<VAST version="4.1"><Ad id="a"><InLine>
        <Impression>$url/vast-imp</Impression><Creatives><Creative><Linear skipoffset="00:00:07"><Duration>00:00:20</Duration>
        <TrackingEvents><Tracking event="firstQuartile">$url/vast-q1</Tracking><Tracking event="progress" offset="25%">$url/vast-p5</Tracking></TrackingEvents>
        <VideoClicks><ClickThrough>https://landing.example</ClickThrough><ClickTracking>$url/vast-click</ClickTracking></VideoClicks>
        <MediaFiles>$media</MediaFiles><Icons><Icon program="AdChoices" width="20" height="21" xPosition="right" yPosition="top">
        <StaticResource creativeType="image/png">$url/icon.png</StaticResource></Icon></Icons>
        </Linear></Creative></Creatives></InLine></Ad></VAST>"""

    @Before
    fun start() {
        // serverUrl is set before initialize so that requests made during initialization also
        // reach this test's server.
        SdkConfig.serverUrl = url
        // The SDK is process-wide, so only the first test to run initializes it, and later tests
        // just repoint serverUrl.
        if (!CrackleRtbSdk.isInitialized.get()) CrackleRtbSdk.initialize(app, SdkConfig("adf"))
        waitFor { CrackleRtbSdk.isInitialized.get() }
        // The interstitial cache is shared by all tests and is popped until empty so one test's
        // entries can't be served in the next.
        while (AdUtils.interstitialCache.pop() != null) continue
        PlayerConfig.reset()
    }

    @After
    fun stop() = server.close()

    /**
     * Every ad made here reports to the same recorder, so assertions index one combined event list
     * in creation order.
     */
    private fun ad(unit: String = "unit") = CrackleRtbInterstitialAd(unit, false).apply { setListener(recorder) }

    private fun loadedByFloor(floor: Double = 1.0) = ad().apply {
        // Counting events before the load makes the wait end on either outcome, a loaded or a
        // failed event.
        val heard = recorder.events.size
        load(app, floor, 1000)
        waitFor { recorder.events.size > heard }
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun markupLoadsAsAStaticAdOrAsAParsedVastAd() {
        val static = ad()
        static.load(app, html)
        // No wait precedes this check, so plain HTML reports loaded before load returns, at a
        // price of 0.0.
        assertEquals(listOf("loaded:0.0"), recorder.events)
        assertTrue(static.isReady())

        val video = ad()
        video.load(app, vast())
        // VAST markup is parsed before its loaded event arrives, so the test waits for it.
        waitFor { recorder.events.size == 2 }
        assertEquals("loaded:0.0", recorder.events[1])
        // mp4 comes first in the type order, then the lowest bitrate wins.
        assertEquals("$url/600.mp4", video.mediaFile?.url)
        // Worked number: the progress offset of 25% on a Duration of 00:00:20 is keyed as second
        // 5.
        assertEquals(mapOf(5 to listOf("$url/vast-p5")), video.progressEvents)
        assertEquals(listOf("AdChoices", 3), listOf(video.companionAd?.program, video.videoPlayerType))

        // A VAST whose creative holds no Linear and no media ends in a failed event with code 100.
        ad().load(app, """<VAST version="4.1"><Ad><InLine><Creatives><Creative><CompanionAds/></Creative></Creatives></InLine></Ad></VAST>""")
        waitFor { recorder.events.size == 3 }
        assertEquals("failed:100", recorder.events[2])

        // Once the static ad is used up, the same instance takes a cached, parsed video ad and plays it.
        static.isLoaded.set(false)
        // The entry carries the earlier parsed resolvedAd, so taking it from the cache needs no
        // second parse.
        AdUtils.interstitialCache.push(CacheEntry(System.currentTimeMillis() + 60_000, BidResponse(price = 2.0, adm = vast()), video.resolvedAd))
        static.load(app, 1.0, 1000)
        // Again no wait, so a cache hit reports loaded, at the entry's 2.0, before load returns.
        assertEquals("loaded:2.0", recorder.events[3])
        val activity = activity()
        static.show(activity)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ShowFullScreenVideo::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aVastParseSlowerThanFiveSecondsLeavesTheAdToTheImaPlayer() {
        // The wrapper's tag accepts the connection and answers only once the IMA page is up.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { tagServer ->
            val tag = Executors.newSingleThreadExecutor().submit<Socket> { tagServer.accept() }
            // The wrapper only points at the local socket, so resolving it blocks until the test
            // writes a reply.
            val wrapper = """<VAST version="4.1"><Ad><Wrapper><VASTAdTagURI>http://127.0.0.1:${tagServer.localPort}/tag</VASTAdTagURI></Wrapper></Ad></VAST>"""
            val ad = ad()
            ad.load(app, wrapper)
            // The tag has not answered yet, so this loaded event comes before the wrapper is
            // resolved.
            waitFor { recorder.events.isNotEmpty() }
            assertEquals(listOf("loaded:0.0"), recorder.events)
            assertEquals(2, ad.renderingMethod)

            val activity = activity()
            ad.show(activity)
            waitFor { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(ShowFullScreenVideoIMA::class.java.name, intent.component?.className)
            // Building the IMA activity from the started intent runs its setup, which loads the
            // player page into its webView.
            val page = shadowOf(Robolectric.buildActivity(ShowFullScreenVideoIMA::class.java, intent).setup().get().webView)
            waitFor { page.lastLoadDataWithBaseURL != null }
            // The unresolved wrapper markup is embedded in the page as given.
            assertTrue(page.lastLoadDataWithBaseURL.data.contains(wrapper))

            // The late parse still resolves the ad.
            tag.get().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n${vast()}".toByteArray()) }
            // Once the socket returns a full VAST and closes, the parse finishes and sets
            // resolvedAd.
            waitFor { ad.resolvedAd != null }
        }
    }

    @Test
    fun floorPriceLoadChecksTheSdkAndAdUnitThenAsksForABid() {
        // With the SDK marked uninitialized the load fails with -1, and the flag is set back at
        // once because every test shares it.
        CrackleRtbSdk.isInitialized.set(false)
        ad().load(app, 1.0, 1000)
        CrackleRtbSdk.isInitialized.set(true)
        // An ad built with no arguments fails with -2, and neither failure sends a bid request, as
        // the count of 2 below shows.
        CrackleRtbInterstitialAd().apply { setListener(recorder) }.load(app, 1.0, 1000)
        assertEquals(listOf("failed:-1", "failed:-2"), recorder.events)

        // The bid is 2.0, so a floor of 3.0 ends in failed with 204 while a floor of 1.5 loads at
        // 2.0.
        server.bid("unit", 2.0, html)
        loadedByFloor(3.0)
        val ad = loadedByFloor(1.5)
        assertEquals(listOf("failed:204", "loaded:2.0"), recorder.events.drop(2))
        assertTrue(ad.isReady())
        assertEquals(2, server.bidRequests.size)
        // The floor of the latest request travels in its JSON body as bidFloor.
        assertTrue(server.bidRequests.last().contains("\"bidFloor\":1.5"))
    }

    @Test
    fun onlyAnUnexpiredHeadThatMeetsTheFloorIsTakenFromTheCache() {
        val now = System.currentTimeMillis()
        val cache = AdUtils.interstitialCache
        // The entry pushed last becomes the head that load looks at first.
        cache.push(CacheEntry(now + 60_000, BidResponse(price = 2.0, adm = html), null))
        // Its 9.0 would meet the floor, but its expiry is 1 ms in the past.
        cache.push(CacheEntry(now - 1, BidResponse(price = 9.0, adm = html), null))
        cache.push(CacheEntry(now + 60_000, null, null))
        // Off the test thread, so that a load that never ends fails the wait below.
        Thread { ad().load(app, 1.0, 1000) }.apply { isDaemon = true }.start()
        waitFor { recorder.events.isNotEmpty() }
        // The head without a bid and the expired one are dropped, the next one is used, and no bid
        // is asked for.
        assertEquals(listOf("loaded:2.0"), recorder.events)
        // Size 0 means all three entries left the cache: two dropped and one used.
        assertEquals(listOf(0, 0), listOf(cache.size(), server.bidRequests.size))

        // Its 0.5 is under the 1.0 floor of the next load.
        cache.push(CacheEntry(now + 60_000, BidResponse(price = 0.5, adm = html), null))
        loadedByFloor(1.0)
        // A head below the floor stays, and a bid is asked for (none here).
        assertEquals(listOf("failed:204", 1, 1), listOf(recorder.events[1], cache.size(), server.bidRequests.size))
    }

    @Test
    fun aStaticAdShowsOverTheActivityAndReportsItsEvents() {
        // Each extra pair adds a tracker URL to the bid, and each points at this server so its
        // firing shows in server.hits.
        server.bid("unit", 2.0, html, "impressionTracker" to "$url/imp", "clickTracker" to "$url/click")
        val ad = loadedByFloor()
        // The counters are global and keep earlier tests' counts, so the test samples them here
        // and compares deltas at the end.
        val (impressions, clicks) = AdUtils.impressionCount.get() to AdUtils.clickCount.get()
        val activity = activity()
        ad.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // show adds its layout as the last child of the content view, with the WebView as child 0
        // and the close Button as child 1.
        val layout = content.getChildAt(content.childCount - 1) as FrameLayout
        val web = layout.getChildAt(0) as WebView
        assertEquals(html, shadowOf(web).lastLoadDataWithBaseURL.data)

        val client = shadowOf(web).webViewClient
        // Two page-finished callbacks must still give only one displayed and one impression event.
        repeat(2) { client.onPageFinished(web, "about:blank") }
        // Each tap gives a clicked event, and the landing URL is handed to a started activity.
        repeat(2) { @Suppress("DEPRECATION") client.shouldOverrideUrlLoading(web, "https://landing.example") }
        assertEquals("https://landing.example", shadowOf(activity).nextStartedActivity.dataString)
        (layout.getChildAt(1) as Button).performClick()

        assertEquals(listOf("loaded:2.0", "displayed", "impression", "clicked", "clicked", "dismissed"), recorder.events)
        // A null parent shows that closing detached the layout from the content view.
        assertNull(layout.parent)
        assertFalse(ad.isReady())
        // The impression is counted and tracked once; each click is tracked, and counted once.
        waitFor { server.hits.size == 3 }
        // The pause after the count is reached gives a late duplicate hit time to arrive, so the
        // exact list would catch it.
        Thread.sleep(200)
        assertEquals(listOf("/click", "/click", "/imp"), server.hits.sorted())
        assertEquals(listOf(impressions + 1, clicks + 1), listOf(AdUtils.impressionCount.get(), AdUtils.clickCount.get()))
    }

    @Test
    fun aVideoAdStartsItsPlayerAndTheTrackerFiresBidAndVastTrackers() {
        // Serving the 64-byte 600.mp4 lets the chosen media download, which sets localVideoUrl.
        server.file("/600.mp4", ByteArray(64), "video/mp4")
        server.bid("unit", 2.0, vast(), "creativeType" to "VAST", "impressionTracker" to "$url/imp",
            "firstQuarterTracker" to "$url/q1", "clickTracker" to "$url/click")
        val ad = loadedByFloor()
        waitFor { ad.localVideoUrl.isNotEmpty() }
        val activity = activity()
        ad.show(activity)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(ShowFullScreenVideo::class.java.name, intent.component?.className)
        // The extras trace back to the VAST: skipoffset 00:00:07 becomes 7, Duration 00:00:20
        // becomes 20f, and the ClickThrough becomes clickUrl.
        assertEquals(listOf("$url/600.mp4", "video/mp4", ad.localVideoUrl, 7, 20f, "https://landing.example"),
            listOf(intent.getStringExtra("videoUrl"), intent.getStringExtra("videoType"), intent.getStringExtra("localVideoUrl"),
                intent.getIntExtra("offsetTime", 0), intent.getFloatExtra("vastDuration", 0f), intent.getStringExtra("clickUrl")))
        // The AdChoices icon's 20 by 21 size and its right and top position become the
        // close-button settings.
        assertEquals(listOf(20, 21, "right", "top"), PlayerConfig.run { listOf(closeButtonWidth, closeButtonHeight, closeButtonHorizontalAlign, closeButtonVerticalAlign) })

        // show installs the tracker in PlayerConfig, and calling it directly plays the player's
        // part.
        val tracker = PlayerConfig.listener!!
        tracker.onInit()
        tracker.onCompanionShown(0)
        // onAdImpression and onImpression are both called, yet only one impression event and one
        // /imp hit result.
        tracker.onAdImpression()
        tracker.onImpression()
        tracker.onFirstQuartile()
        tracker.onClick(-1, 5, 6)
        tracker.onAdClosed("")
        assertEquals(listOf("loaded:2.0", "displayed", "impression", "clicked", "dismissed"), recorder.events)
        // Media and icon downloads also reach the server, so only tracker paths are counted, six
        // from the bid and VAST trackers.
        waitFor { server.hits.count { !it.endsWith(".mp4") && !it.endsWith(".png") } >= 6 }
        Thread.sleep(200)
        // The companion shown first fires the VAST impression, and the ad's impression doesn't again.
        assertEquals(listOf("/click", "/imp", "/q1", "/vast-click", "/vast-imp", "/vast-q1"),
            server.hits.filter { !it.endsWith(".mp4") && !it.endsWith(".png") }.sorted())
        assertFalse(ad.isReady())
        assertNull(PlayerConfig.listener)
        assertEquals("", ad.localVideoUrl)

        // VPAID media goes to the VPAID player.
        val vpaid = ad()
        vpaid.load(app, vast("""<MediaFile type="application/javascript" apiFramework="VPAID">$url/v.js</MediaFile>"""))
        // Six events means this load's loaded event follows the five from the first ad.
        waitFor { vpaid.isReady() && recorder.events.size == 6 }
        vpaid.show(activity)
        // nextStartedActivity already took the first intent off the shadow's queue, so the next
        // one peeked is the VPAID player.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ShowFullScreenVideoVPAID::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun anExpiredAdFailsToShowAndIsNoLongerReady() {
        // The one-second sleep below passes the bid's expiryTime of 1 before show is called.
        server.bid("unit", 2.0, html, "expiryTime" to 1)
        val ad = loadedByFloor()
        assertTrue(ad.isReady())
        Thread.sleep(1000)
        ad.show(activity())
        assertEquals(listOf("loaded:2.0", "notShown:Ad Expired Error"), recorder.events)
        assertFalse(ad.isReady())
    }

    @Test
    fun cachedFilesTakeTheExtensionOfTheirUrlOrOfTheirType() {
        val ad = CrackleRtbInterstitialAd()
        // The first case shows the .webm ending the query winning over the path's .mp4, jpeg and
        // 3gpp become jpg and 3gp, and with no extension the type decides: video gives mp4,
        // endCard gives png and any other type gives dat.
        assertEquals(listOf("webm", "jpg", "3gp", "mp4", "png", "dat"), listOf(
            ad.resolveFileExtension("https://m/clip.mp4?f=.webm", "video"), ad.resolveFileExtension("https://m/i.jpeg", "icon"),
            ad.resolveFileExtension("https://m/a.3gpp", "video"), ad.resolveFileExtension("https://m/a", "video"),
            ad.resolveFileExtension("https://m/a", "endCard"), ad.resolveFileExtension("https://m/a", "other")))
    }
}
