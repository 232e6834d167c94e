/*
 * Drives the VPAID activity from WebView events, pushing MRAID state into the page through
 * mraidBridge and shared flags on ShowFullScreenVideoVPAID. Each successful page finish turns
 * exposure tracking on and sends the ready, default-state, visibility, volume and size events.
 * First-load work (skip countdown, onLoaded, OMID start) runs once under loadHandled. If the ad
 * has already stopped, the same callback also hands the end-card JSON to the page and restarts the
 * skip timer for card 0. Renderer loss and failures end the activity through finishWithError.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState

/**
 * WebViewClient for the VPAID player. On page load it fires the MRAID ready, state,
 * viewability and volume events, and when the ad has stopped it sets up the end cards.
 * All navigation requests are routed to [ShowFullScreenVideoVPAID.handleNavigationUrl].
 */
internal open class VpaidWebViewClient(private val vpaid: ShowFullScreenVideoVPAID) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            vpaid.exposureTracking.set(true)
            // Guards the first-load work so onLoaded and the OMID session start happen only on the
            // first page finish.
            if (!vpaid.loadHandled.get()) {
                vpaid.loadHandled.set(true)
                vpaid.showSkipCountdown()
                PlayerConfig.listener?.onLoaded()
                vpaid.startOmidSessionAsync()
            }
            // The state is reset to DEFAULT on each finish before the state-change event is sent.
            vpaid.adState = AdState.DEFAULT
            vpaid.mraidBridge?.handleCommand("fireMraidReadyEvent")
            vpaid.mraidBridge?.handleCommand("fireMraidStateChangeEvent?newAdState=${vpaid.adState.value}")
            vpaid.mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")

            val am = vpaid.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val maxVolume = am?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0
            // Volume is a percentage of the music stream maximum, using integer division. For
            // example, level 7 of 15 gives 700 / 15 = 46. A missing AudioManager or a zero maximum
            // sends 0 instead of dividing by zero.
            val volumeInPercent = if (am != null && maxVolume > 0) {
                (am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100) / maxVolume
            } else 0
            vpaid.mraidBridge?.handleCommand("fireMraidAudioVolumeChangeEvent?volumePercentage=$volumeInPercent")

            vpaid.sendMraidSizeEvents()
            vpaid.updateExposure()

            if (vpaid.adStopped.get()) {
                vpaid.privacyAllowed.set(true)
                // quote turns the JSON into a JS string literal, so JSON.parse reads it instead of
                // it being spliced into the script as code.
                val safeEndCardsJson = JSONObject.quote(PlayerConfig.endCardsJson)
                vpaid.webView?.evaluateJavascript("javascript:initEndCards(JSON.parse($safeEndCardsJson))", null)
                // Malformed or missing end-card JSON counts as zero cards instead of aborting the
                // setup.
                vpaid.endCardCount = try { JSONArray(PlayerConfig.endCardsJson).length() } catch (_: Throwable) { 0 }
                vpaid.endCardIndex = 0
                vpaid.privacyIcon?.visibility = if (vpaid.iconClickUrl.isNotEmpty()) View.VISIBLE else View.GONE
                // The skip delay for card 0 defaults to 5 when there are no timers. Otherwise it
                // is the timer at the card index, or the last entry when the list is shorter. For
                // example, timers [3, 8] give 3.
                vpaid.skipCountdown = if (vpaid.endCardSkipTimers.isEmpty()) 5 else {
                    val idx = vpaid.endCardIndex
                    if (idx < vpaid.endCardSkipTimers.size) vpaid.endCardSkipTimers[idx].toInt()
                    else vpaid.endCardSkipTimers.last().toInt()
                }
                // Skip is turned off before showSkipCountdown restarts the countdown for the end
                // card.
                vpaid.skipEnabled.set(false)
                vpaid.showSkipCountdown()
                PlayerConfig.listener?.onEndCardShown(vpaid.endCardIndex)
            }
        } catch (e: Throwable) {
            // Failures before the ad stopped are reported as 900 with a stack trace. After it
            // stopped, the activity ends with code 0 and an empty message.
            if (!vpaid.adStopped.get())
                vpaid.finishWithError(900, e.message + "\n" + e.stackTrace.joinToString("\n"))
            else
                vpaid.finishWithError(0, "")
        } finally {
            super.onPageFinished(view, url)
        }
    }

    /**
     * Returning true keeps the app process alive after the renderer dies. The destroyed view must
     * not be reused, so the ad ends with the reason.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        if (view != null) {
            try {
                view.destroy()
            } catch (_: Throwable) { }
        }
        // Ends the ad as an error with code 900, unlike the IMA client, which closes the ad with a
        // reason.
        vpaid.finishWithError(900, "WebView render process gone")
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The activity handles every navigation; the WebView itself never navigates.
        vpaid.handleNavigationUrl(url)
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        try {
            if (error != null) {
                vpaid.infoLogs += "\nTS = ${System.currentTimeMillis() - vpaid.startTime} Network Error Received. Error is ${error.description} " +
                        "and code is ${error.errorCode} and url is ${request?.url} "
            }
            super.onReceivedError(view, request, error)
        } catch (_: Throwable) { }
    }
}
