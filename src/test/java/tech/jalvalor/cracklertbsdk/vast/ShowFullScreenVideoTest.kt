/*
 * Exercises the VAST video activity end to end under Robolectric. A helper starts it with a
 * standard set of intent extras, the tests feed tracking and click calls directly, and the
 * recorded listener events are compared in order. Setup marks the active network as having
 * internet so that the activity sees a connection, and Omid is deactivated after each test.
 * Further tests cover the skip countdown, an unsupported media type, a page that never finishes
 * loading, and an OM SDK session built from the verification extras.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdSession
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

@RunWith(RobolectricTestRunner::class)
class ShowFullScreenVideoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val recorder = RecordingListener()

    @Before
    fun setUp() {
        PlayerConfig.reset()
        PlayerConfig.listener = recorder
        // Gives the active network the internet capability, so the activity sees the device as
        // online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    @After
    fun tearDown() = Omid.activate(null)

    /**
     * Defaults to an MP4 with a local copy and an offsetTime of 2; more adds extra intent extras
     * before the activity is built.
     */
    private fun start(type: String = "video/mp4", local: String = "file:///cache/ad.mp4", more: Intent.() -> Unit = {}):
        ActivityController<ShowFullScreenVideo> = Robolectric.buildActivity(
            ShowFullScreenVideo::class.java,
            Intent(app, ShowFullScreenVideo::class.java).putExtra("videoUrl", "https://media.example/ad.mp4")
                .putExtra("videoType", type).putExtra("localVideoUrl", local).putExtra("offsetTime", 2)
                .putExtra("clickUrl", "https://click.example").putExtra("iconClickUrl", "https://privacy.example").apply(more),
        ).setup()

    private fun ShowFullScreenVideo.pageFinished() = shadowOf(webView).webViewClient.onPageFinished(webView, "")

    @Test
    fun aVastVideoPlaysFromItsLocalCopyAndReportsEachEventThenItsEndCard() {
        // The skip timer of 3 is what the countdown view shows once the end card is up.
        PlayerConfig.config = """{"skip":{"timer":[3]}}"""
        PlayerConfig.endCardsJson = """[{"staticResource":"https://img.example/1.png"}]"""
        val controller = start()
        val video = controller.get()
        val web = shadowOf(video.webView)
        idleUntil { web.lastLoadDataWithBaseURL != null }
        assertEquals("file:///android_asset/", web.lastLoadDataWithBaseURL.baseUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, video.webView!!.settings.mixedContentMode)
        // The page plays the local copy, not the remote videoUrl.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("src=\"file:///cache/ad.mp4\""))

        video.pageFinished()
        video.trackStart(10.0, "360", "640", false)
        video.trackImpression()
        video.trackVideoProgress(1)
        video.trackFirstQuartile(); video.trackMidPoint(); video.trackThirdQuartile()
        video.muteAudio(); video.unMuteAudio()
        controller.pause().resume()
        // A click on the video is reported with index -1 and its coordinates.
        video.handleClickVideo(5, 6)
        video.handleClickPrivacyIcon()
        video.trackCompleteVideo()
        video.handleClickSkip()
        // Skipping after completion loads a second page for the end cards, and that page needs its
        // own page-finished call before the cards are initialised.
        idleUntil { web.lastLoadDataWithBaseURL.data.contains("initEndCards") }
        video.pageFinished()
        assertTrue(web.lastEvaluatedJavascript.startsWith("javascript:initEndCards(JSON.parse("))
        assertEquals("3", video.findViewById<TextView>(R.id.tvSkipCountdown).text.toString())
        // The end-card click is recorded as index 0 at position 1,2; the endCard:0 entry came
        // earlier, between skip and this click.
        video.handleClickEndCard(1, 2, "https://shop.example")
        video.closeAd("")

        // Completion comes before the reward entry, and both come before skipTap and skip.
        assertEquals(
            listOf("displayed", "started:360,640,block,false", "impression", "progress:1", "q1", "q2", "q3", "mute", "unmute",
                "pause", "resume", "click:-1,5,6", "privacy", "complete", "ended", "skipTap", "endCard:0", "click:0,1,2", "closed"),
            recorder.events,
        )
        assertTrue(video.isFinishing)
    }

    @Test
    fun theSkipButtonShowsWhenTheCountdownEnds() {
        val video = start().get()
        // With the offsetTime of 2 from start, the countdown begins at 2 and drops by one each
        // second.
        video.trackStart(10.0, "360", "640", true)
        val countdown = video.findViewById<TextView>(R.id.tvSkipCountdown)
        assertEquals("2", countdown.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("1", countdown.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // By the third second the skip button is visible and the countdown is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.btnSkip).visibility)
        assertEquals(View.GONE, countdown.visibility)
    }

    @Test
    fun anUnknownTypeFailsWith200() {
        // An unsupported type makes the activity finish at once with error 200 and no other event.
        assertTrue(start(type = "video/ogg").get().isFinishing)
        assertEquals(listOf("error:200"), recorder.events)
    }

    @Test
    fun aPageThatNeverFinishesFailsWith402() {
        val slow = start().get()
        // With no page-finished call, the render timeout ends the ad with error 402.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdUtils.renderTimeoutMs.get()))
        assertEquals(listOf("error:402"), recorder.events)
        assertTrue(slow.isFinishing)
    }

    @Test
    fun withTheOmSdkActiveASessionWithTheVerificationResourcesFollowsThePlayer() {
        // With the OM SDK active, the activity builds a session from the vendor, script and
        // parameter extras.
        Omid.activate(app)
        val video = start {
            putStringArrayListExtra("vendorList", arrayListOf("vendor.example"))
            putStringArrayListExtra("jsResourceList", arrayListOf("https://verify.example/v.js"))
            putStringArrayListExtra("paramsList", arrayListOf("p=1"))
        }.get()
        // Both the session context and the page are prepared off the main thread, so the test
        // waits for both.
        idleUntil { video.adSessionContext != null && shadowOf(video.webView).lastLoadDataWithBaseURL != null }
        video.pageFinished()
        shadowOf(Looper.getMainLooper()).idle()
        // The session is a private field, so it is read by reflection.
        val session = ShowFullScreenVideo::class.java.getDeclaredField("adSession").apply { isAccessible = true }.get(video) as AdSession
        val resource = session.context.verificationScriptResources.single()
        assertEquals(listOf("vendor.example", "https://verify.example/v.js", "p=1"), listOf(resource.vendorKey, "${resource.url}", resource.parameters))
        assertEquals(video.webView, session.adView)

        video.trackStart(10.0, "360", "640", true)
        video.trackImpression()
        video.trackFirstQuartile()
        video.handleClickSkip()
        shadowOf(Looper.getMainLooper()).idle()
        // The loaded entry carries true and the 2.0 offset, and start carries the 10.0 duration
        // passed to trackStart; the skip reaches both the session and the listener.
        assertEquals(listOf("loaded:true:2.0", "start:10.0:0.0", "impression", "firstQuartile", "skipped"), session.events)
        assertTrue(recorder.events.containsAll(listOf("skipTap", "skip")))
    }
}
