/*
 * Tests the VPAID/SIMID activity. A helper starts it with a creative URL, its local copy, a
 * bitrate and creative data, then waits for the page. Events are fed in through onVpaidEvent as
 * the creative's bridge would send them, and the scripts the activity sends back are read from the
 * shadow WebView after idling the main looper. The tests cover a full VPAID run, a dead renderer,
 * a SIMID creative that errors before starting, and a creative that never handshakes.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Intent
import android.os.Looper
import android.view.View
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
import tech.jalvalor.cracklertbsdk.R

@RunWith(RobolectricTestRunner::class)
class ShowFullScreenVideoVPAIDTest {
    private val app = RuntimeEnvironment.getApplication()
    private val recorder = RecordingListener()

    @Before
    fun setUp() {
        PlayerConfig.reset()
        PlayerConfig.listener = recorder
    }

    /**
     * Setting simid makes the page use the SIMID creative URL instead of the VPAID script.
     */
    private fun start(simid: Boolean = false): ShowFullScreenVideoVPAID {
        val vpaid = Robolectric.buildActivity(
            ShowFullScreenVideoVPAID::class.java,
            Intent(app, ShowFullScreenVideoVPAID::class.java).putExtra("videoUrl", "https://creative.example/vpaid.js")
                .putExtra("localVideoUrl", "file:///cache/vpaid.js").putExtra("isSimid", simid)
                .putExtra("simidCreativeUrl", "https://creative.example/simid.html").putExtra("clickUrl", "https://click.example")
                .putExtra("adCreativeData", "{\"id\":7}").putExtra("adBitrate", 800),
        ).setup().get()
        idleUntil { shadowOf(vpaid.webView).lastLoadDataWithBaseURL != null }
        return vpaid
    }

    /**
     * Idles first so that scripts posted to the main looper have run before the last one is read.
     */
    private fun ShowFullScreenVideoVPAID.lastScript(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun aVpaidCreativeIsLoadedWithItsParametersAndItsEventsReachTheListener() {
        val vpaid = start()
        assertTrue(shadowOf(vpaid.webView).lastLoadDataWithBaseURL.data.contains("script.src = 'file:///cache/vpaid.js'"))
        vpaid.onVpaidEvent("AdHandshake", "{}")
        // The init call carries the width, the height, 'fullscreen', the 800 bitrate and the
        // creative data as a JSON string literal.
        assertTrue(vpaid.lastScript().matches(Regex("""javascript:window\.vpaidInitAd\(\d+, \d+, 'fullscreen', 800, "\{\\"id\\":7}", .*""")))
        // The creative's bridge calls come on a thread of their own.
        Thread { vpaid.onVpaidEvent("AdLoaded", "") }.apply { start(); join() }
        // Runs the work the bridge thread posted; AdLoaded makes the skip countdown visible.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, vpaid.findViewById<View>(R.id.tvSkipCountdown).visibility)
        for (event in listOf("AdStarted", "AdImpression", "AdVideoFirstQuartile", "AdVideoMidpoint",
            "AdVideoThirdQuartile", "AdVideoComplete")) vpaid.onVpaidEvent(event, "")
        // A click the player handles is reported with index -1 and coordinates 0,0.
        vpaid.onVpaidEvent("AdClickThru", """{"url":"https://click2.example","playerHandles":true}""")
        vpaid.onVpaidEvent("AdReportTracking", """{"trackingUrls":["https://t.example/1"]}""")
        vpaid.closeAd("")
        // The started entry carries the screen size in dp: each pixel count is divided by density
        // and truncated.
        val size = "${vpaid.resources.displayMetrics.run { "${(widthPixels / density).toInt()},${(heightPixels / density).toInt()}" }}"
        assertEquals(
            listOf("displayed", "started:$size,false,false", "impression", "q1", "q2", "q3", "complete", "ended",
                "click:-1,0,0", "urls:[https://t.example/1]", "closed"),
            recorder.events,
        )
    }

    @Test
    fun aRendererThatDiesEndsTheAdOnAPageWithNoInsecureContent() {
        val vpaid = start()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, vpaid.webView!!.settings.mixedContentMode)
        shadowOf(vpaid.webView).webViewClient.onRenderProcessGone(vpaid.webView, null)
        // In this activity a dead renderer is reported as error 900, not as a close.
        assertEquals(listOf("error:900"), recorder.events)
        assertTrue(vpaid.isFinishing)
    }

    @Test
    fun aSimidCreativeGetsItsPageAndInitAndAnAdErrorBeforeTheStartFailsWith210() {
        val vpaid = start(simid = true)
        assertTrue(shadowOf(vpaid.webView).lastLoadDataWithBaseURL.data.contains("src=\"https://creative.example/simid.html\""))
        vpaid.onVpaidEvent("AdHandshake", "{}")
        assertTrue(vpaid.lastScript().startsWith("javascript:window.simidSendInit("))
        // An AdError before AdStarted is reported as 210 and finishes the activity.
        vpaid.onVpaidEvent("AdError", """{"message":"bad creative"}""")
        assertEquals(listOf("error:210"), recorder.events)
        assertTrue(vpaid.isFinishing)
    }

    @Test
    fun aCreativeThatNeverHandshakesFailsWith201() {
        val vpaid = start()
        // With no handshake within 8 seconds of start, the ad ends with error 201.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(listOf("error:201"), recorder.events)
        assertTrue(vpaid.isFinishing)
    }
}
