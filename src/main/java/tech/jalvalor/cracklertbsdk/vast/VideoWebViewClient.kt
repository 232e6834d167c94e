/*
 * Drives the full-screen video player from its WebView's callbacks. The first finished page starts
 * the skip countdown, reports the ad as ready and schedules OMID setup. After skip is clicked, a
 * finished page is treated as the end card and is primed with MRAID events, volume, size, exposure
 * and end-card JSON. End-card link taps open an external viewer and report clicks. Network, HTTP
 * and request events only append to the log buffer, and a lost render process closes the ad.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager

@Suppress("OverridingDeprecatedMember")
class VideoWebViewClient(private val video: ShowFullScreenVideo) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            video.pageFinished.set(true)

            video.pageFinishTime = System.currentTimeMillis()

            // trackStartCalled makes the start sequence run once; it is set only after onAdReady
            // returns, so a throw before that goes to the catch with the flag still unset.
            if (!video.trackStartCalled.get()) {
                video.startSkipCountdown()
                PlayerConfig.listener?.onAdReady()
                video.trackStartCalled.set(true)

                video.scheduleOmidInit()
            }

            // skipClicked means the video phase is over, so this page is the end card;
            // exposureEnabled then unlocks click reporting in shouldOverrideUrlLoading.
            if (video.skipClicked.get()) {
                video.exposureEnabled.set(true)

                // adState is reset before the MRAID events go out, so the state-change event
                // carries DEFAULT's value.
                video.adState = AdState.DEFAULT
                video.mraidBridge?.handleCommand("fireMraidReadyEvent")
                video.mraidBridge?.handleCommand("fireMraidStateChangeEvent?newAdState=${video.adState.value}")
                video.mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")
                val audioManager = video.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                val maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0
                // Volume is a whole percentage of the music stream's maximum; for example, 7 of 15
                // gives 700 / 15 = 46. A missing AudioManager or a zero maximum gives 0, which
                // avoids dividing by zero.
                val volPct = if (audioManager != null && maxVolume > 0) {
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume
                } else {
                    0
                }
                video.mraidBridge?.handleCommand("fireMraidAudioVolumeChangeEvent?volumePercentage=$volPct")
                video.sendSizeAndPosition()
                video.sendExposure()

                // JSONObject.quote turns the raw JSON into a JavaScript string literal, so
                // JSON.parse receives it intact whatever quotes it contains.
                val escaped = JSONObject.quote(PlayerConfig.endCardsJson)
                video.webView?.evaluateJavascript("javascript:initEndCards(JSON.parse($escaped))", null)
                // End-card text that is empty or not a JSON array counts as zero cards instead of
                // failing the page.
                video.endCardCount = runCatching { JSONArray(PlayerConfig.endCardsJson).length() }.getOrElse { 0 }
                video.privacyButton?.visibility = if (video.privacyUrl.isNotEmpty()) View.VISIBLE else View.GONE
                video.endCardIndex = 0
                // With no skip timers the offset defaults to 5; otherwise the first timer is used.
                video.skipOffset = if (video.skipTimers.isEmpty()) 5 else when {
                    video.skipTimers.size > 0 -> video.skipTimers[0]
                    else -> video.skipTimers.last()
                }
                // Skip is disabled before the countdown restarts, so the end card gets its own
                // delay.
                video.skipEnabled.set(false)
                video.startSkipCountdown()
                PlayerConfig.listener?.onEndCardShown(video.endCardIndex)
            }
        } catch (t: Throwable) {
            super.onPageFinished(view, url)
            // A failure in the video phase reports error 900 with the stack trace, while a failure
            // on the end card reports an end-card failure; both finish the player.
            if (!video.skipClicked.get()) {
                PlayerConfig.listener?.onAdFailed(900, "${t.message}\n${t.stackTrace.joinToString("\n")}")
            } else {
                PlayerConfig.listener?.onEndCardFailed("")
            }
            video.finish()
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        if (view != null) {
            try {
                view.destroy()
            } catch (_: Throwable) {
            }
        }
        // Returning true tells the system the lost renderer was handled, so the app process is not
        // killed; the dead WebView is destroyed first and the ad is closed.
        video.closeAd("WebView render process gone")
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return try {
            video.logBuffer += "\nTS = ${System.currentTimeMillis() - video.startTime} ShouldInterceptRequest Received. IsMainFrame=${request?.isForMainFrame} and url=${request?.url}"
            super.shouldInterceptRequest(view, request)
        } catch (e: Throwable) {
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        try {
            // Links are acted on only once the end card is showing; during the video phase taps do
            // nothing.
            if (video.skipClicked.get()) {
                if (Uri.parse(url) != null) {
                    runCatching { video.startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }) }
                    video.mraidBridge?.handleCommand("open")
                }
                // Clicks reach the listener with fixed coordinates 0,0 and reach OMID on the main
                // thread, but only after the end-card page has enabled exposure.
                if (video.exposureEnabled.get()) {
                    PlayerConfig.listener?.onEndCardClick(video.endCardIndex, 0, 0)
                    ThreadManager.runOnMainThread { reportClick(video) }
                }
            }
        } catch (_: Throwable) {
        }
        super.shouldOverrideUrlLoading(view, url)
        // Returning true means the WebView itself never navigates, in either phase.
        return true
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        try {
            video.logBuffer += "\nTS = ${System.currentTimeMillis() - video.startTime} HTTP Error Received - " +
                "code=${response?.statusCode} and is MainFrame ${request?.isForMainFrame == true} and url=${request?.url}"
            super.onReceivedHttpError(view, request, response)
        } catch (_: Throwable) {
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        try {
            if (error != null) {
                video.logBuffer += "\nTS = ${System.currentTimeMillis() - video.startTime} Network Error Received - " +
                    "Error is ${error.description} and code is ${error.errorCode} and is MainFrame ${request?.isForMainFrame == true} and url is ${request?.url} "
            }
            super.onReceivedError(view, request, error)
        } catch (_: Throwable) {
        }
    }

    companion object {
        /**
         * Errors from the media events object are swallowed so they do not escape the main-thread
         * task.
         */
        private fun reportClick(video: ShowFullScreenVideo) {
            try {
                video.mediaEvents?.adUserInteraction(InteractionType.CLICK)
            } catch (_: Throwable) {
            }
        }
    }
}
