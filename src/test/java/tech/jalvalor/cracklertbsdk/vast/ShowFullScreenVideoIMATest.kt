/*
 * Drives the IMA full-screen activity under Robolectric. The first test checks that the VAST XML
 * from the config is embedded in the loaded page, then calls the tracking methods directly and
 * compares the listener's recorded sequence. The second test simulates a dead renderer and checks
 * that the activity closes with an error.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Intent
import android.os.Looper
import android.webkit.WebSettings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

@RunWith(RobolectricTestRunner::class)
class ShowFullScreenVideoIMATest {
    private val recorder = RecordingListener()

    @Before
    fun setUp() {
        // The config is shared state, so it is reset first and then the recorder is installed,
        // giving each test a fresh list.
        PlayerConfig.reset()
        PlayerConfig.listener = recorder
    }

    @Test
    fun theImaPageGetsTheVastXmlAndItsEventsReachTheListener() {
        PlayerConfig.extraConfig = """<VAST version="4.0"><Ad id="1"/></VAST>"""
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(
            ShowFullScreenVideoIMA::class.java, Intent(app, ShowFullScreenVideoIMA::class.java).putExtra("ORIENTATION", 2),
        ).setup()
        val ima = controller.get()
        val web = shadowOf(ima.webView)
        // The page is loaded only after assets are read off the main thread, so the test waits for
        // it.
        idleUntil { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("""<script type="text/xml" id="vast"><VAST version="4.0"><Ad id="1"/></VAST></script>"""))

        web.webViewClient.onPageFinished(ima.webView, "")
        ima.trackStart()
        ima.trackOneSecondPlayed()
        ima.trackImpression()
        ima.trackFirstQuartile(); ima.trackMidPoint(); ima.trackThirdQuartile()
        controller.pause().resume()
        // After the pause and resume, the last script run in the page is the resume call.
        assertEquals("window.resumeCreative();", web.lastEvaluatedJavascript)
        ima.handleClickSkip()
        // Letting the render timeout pass after the page has finished must add no error, as the
        // expected list shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdUtils.renderTimeoutMs.get()))
        ima.closeAd("")

        // trackOneSecondPlayed adds no entry, and the start entry carries the arguments 360, 480,
        // true, false.
        assertEquals(
            listOf("displayed", "started:360,480,true,false", "impression", "q1", "q2", "q3", "pause", "resume", "skipTap", "skip", "closed"),
            recorder.events,
        )
        assertTrue(ima.isFinishing)
    }

    @Test
    fun aRendererThatDiesClosesTheAdOnAPageWithNoInsecureContent() {
        // The activity is built with no intent extras.
        val ima = Robolectric.buildActivity(ShowFullScreenVideoIMA::class.java).setup().get()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ima.webView!!.settings.mixedContentMode)
        // Null render details still close the ad, and the close is recorded as an error because
        // its message is not empty.
        shadowOf(ima.webView).webViewClient.onRenderProcessGone(ima.webView, null)
        assertEquals(listOf("closed:error"), recorder.events)
        assertTrue(ima.isFinishing)
    }
}
