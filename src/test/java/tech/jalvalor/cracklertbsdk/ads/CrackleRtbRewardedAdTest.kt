/*
 * Drives the rewarded ad from load to close against a local server, checking listener events,
 * tracker hits and the release of the ad. shown() loads by floor price or by markup and waits for
 * both the loaded event and the downloaded video. It then shows the ad and returns the
 * RewardedAdTracker that show puts into PlayerConfig. Each test then plays the player's part by
 * calling that tracker directly. trackerHits() collects the non-video hits once enough have
 * arrived.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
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
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.SdkConfig
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.vast.PlayerConfig
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/** The rewarded ad's jobs as an app calls them, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CrackleRtbRewardedAdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AdServer(ApiRequests.encryptionKey)
    private val url = server.url
    private val recorder = AppListener()
    /**
     * The Error URL carries the [ERRORCODE] macro that the error test expects filled in, and the
     * midpoint tracker is the one onMidpoint fires.
     */
    private val vast = """<VAST version="4.1"><Ad><InLine><Impression>$url/vast-imp</Impression><Error>$url/vast-err?c=[ERRORCODE]</Error>
        <Creatives><Creative><Linear><Duration>00:00:20</Duration><TrackingEvents><Tracking event="midpoint">$url/vast-q2</Tracking></TrackingEvents>
        <MediaFiles><MediaFile type="video/mp4" bitrate="600">$url/ad.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""

    @Before
    fun start() {
        SdkConfig.serverUrl = url
        if (!CrackleRtbSdk.isInitialized.get()) CrackleRtbSdk.initialize(app, SdkConfig("adf"))
        waitFor { CrackleRtbSdk.isInitialized.get() }
        // Each test has a new server, so ad.mp4 is served again for the video download.
        server.file("/ad.mp4", ByteArray(64), "video/mp4")
        PlayerConfig.reset()
    }

    @After
    fun stop() = server.close()

    /** Loads [ad] by floor price when [markup] is null, shows it and hands back the player's listener. */
    private fun shown(ad: CrackleRtbRewardedAd, markup: String? = null): RewardedAdTracker {
        ad.setListener(recorder)
        if (markup == null) ad.load(app, 1.0, 1000) else ad.load(app, markup)
        // Waiting for localVideoUrl as well makes sure the download has finished before show.
        waitFor { recorder.events.isNotEmpty() && ad.localVideoUrl.isNotEmpty() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(activity)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ShowFullScreenVideo::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The cast fails the test if show installed any other listener type.
        return PlayerConfig.listener as RewardedAdTracker
    }

    private fun trackerHits(count: Int): List<String> {
        // The ad.mp4 download is also a hit, so only tracker paths are counted.
        waitFor { server.hits.count { !it.endsWith(".mp4") } >= count }
        // The pause gives any duplicate hit time to arrive so the sorted list would show it.
        Thread.sleep(200)
        return server.hits.filter { !it.endsWith(".mp4") }.sorted()
    }

    @Test
    fun aRewardedVideoByFloorPriceRewardsOnceAndClosesReleased() {
        // These bid-side trackers add /imp, /q2, /click and /reward to the VAST's own /vast-imp
        // and /vast-q2, six hits in all.
        server.bid("unit", 2.0, vast, "impressionTracker" to "$url/imp", "secondQuarterTracker" to "$url/q2",
            "clickTracker" to "$url/click", "rewardedUrl" to "$url/reward")
        val ad = CrackleRtbRewardedAd("unit", false)
        val tracker = shown(ad)
        val video = ad.localVideoUrl
        tracker.onInit()
        tracker.onAdImpression()
        tracker.onMidpoint()
        // Both video-complete and ad-ended are sent, yet the listener hears a single reward of
        // amount 1.
        tracker.onVideoComplete()
        tracker.onAdEnded()
        tracker.onClick(-1, 3, 4)
        tracker.onAdClosed("")

        assertEquals(listOf("loaded:2.0", "displayed", "impression", "rewarded:1", "clicked", "dismissed"), recorder.events)
        assertEquals(listOf("/click", "/imp", "/q2", "/reward", "/vast-imp", "/vast-q2"), trackerHits(6))
        assertFalse(ad.isReady())
        assertNull(PlayerConfig.listener)
        assertEquals("", ad.localVideoUrl)
        assertFalse(java.io.File(video.removePrefix("file://")).exists())
    }

    @Test
    fun aRenderErrorIsReportedOnceAndReleasesTheAd() {
        // A markup load asks the server for nothing and reports price 0.0.
        val ad = CrackleRtbRewardedAd()
        val tracker = shown(ad, vast)
        // Only the first error counts: it gives the notShown message, one Error hit with the macro
        // filled as 405, and the release of the ad.
        tracker.onError(200, "unsupported")
        tracker.onError(402, "again")
        assertEquals(listOf("loaded:0.0", "notShown:unsupported"), recorder.events)
        assertEquals(listOf("/vast-err?c=405"), trackerHits(1))
        assertFalse(ad.isReady())
        assertEquals("", ad.localVideoUrl)
    }

    @Test
    fun aRewardThatTheListenerFailsToTakeIsGrantedAgainLater() {
        server.bid("unit", 2.0, vast, "rewardedUrl" to "$url/reward")
        val failing = object : AppListener() {
            var fail = true
            override fun onUserRewarded(reward: CrackleReward) {
                // fail is read and then cleared, so only the first reward throws.
                if (fail.also { fail = false }) throw IllegalStateException("app not ready")
                super.onUserRewarded(reward)
            }
        }
        val ad = CrackleRtbRewardedAd("unit", false)
        ad.setListener(failing)
        ad.load(app, 1.0, 1000)
        waitFor { failing.events.isNotEmpty() }
        // The tracker is built directly on the loaded ad, without show, so onRewardEarned can be
        // called alone.
        val tracker = RewardedAdTracker(ad)
        // The first call reaches the throwing listener, a later one delivers the reward, and only
        // one reward event and one /reward hit result.
        repeat(3) { tracker.onRewardEarned() }
        assertEquals(listOf("loaded:2.0", "rewarded:1"), failing.events)
        assertEquals(listOf("/reward"), trackerHits(1))
        assertTrue(ad.rewardGranted.get())
    }
}
