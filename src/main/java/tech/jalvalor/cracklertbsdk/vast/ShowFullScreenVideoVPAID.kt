/*
 * Plays a full-screen video ad whose creative is VPAID or SIMID JavaScript running in a WebView,
 * and drives it through handshake, init, load, start and stop. The page reports lifecycle events
 * through the "android" JavaScript interface into onVpaidEvent. The activity answers by evaluating
 * window.vpaid* or simidSendInit calls and forwards progress to PlayerConfig.listener and to OMID
 * AdEvents and MediaEvents. AtomicBoolean flags (adLoaded, adStarted, adCompleted, adStopped,
 * closed) record how far the sequence has reached. Timeouts posted on ThreadManager.mainHandler
 * end the ad with an error code when an expected event does not arrive. After a skip or completion
 * it may load an end-card page whose cards are stepped through with per-card skip countdowns, and
 * finishWithError and closeAd report to the listener at most once, guarded by closed.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties
import org.json.JSONObject
import org.json.JSONTokener
import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidCommandHandler
import tech.jalvalor.cracklertbsdk.core.domain.extension.isNetworkAvailable
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

class ShowFullScreenVideoVPAID : AppCompatActivity() {

    /**
     * Screen size in dp, computed once in onCreate from displayMetrics pixels divided by density.
     * These values are passed to vpaidInitAd, used as the SIMID video and creative dimensions, and
     * reported in onAdStarted.
     */
    private var viewWidthDp = 0
    private var viewHeightDp = 0

    /**
     * Overlay controls looked up from R.layout.activity_ad in onCreate. applyStyling restyles and
     * repositions them from PlayerConfig.config, and hideControls removes them all once the video
     * stops.
     */
    private var muteButton: ImageView? = null
    private var unmuteButton: ImageView? = null
    private var skipCountdownView: TextView? = null
    private var skipButton: ImageView? = null
    private var ctaButton: Button? = null
    internal var privacyIcon: ImageView? = null

    /**
     * Seconds left before the skip button replaces the countdown text. It is seeded from
     * offsetTime, overridden by the first skip.timer entry in applyStyling, decremented by
     * countdownRunnable, and reset per end card in onSkipClick.
     */
    internal var skipCountdown = 0
    private var countdownRunnable: Runnable? = null
    private var skipRunnable: Runnable? = null
    /**
     * Number of end cards. onSkipClick compares the next card index against it to decide between
     * rendering another card and closing.
     */
    internal var endCardCount = 0

    /**
     * One-shot watchdogs on the main handler. handshakeTimeout is cancelled when AdHandshake
     * arrives, initTimeout is armed after the init script and cancelled by AdLoaded,
     * adStartTimeout is armed after AdLoaded and cancelled by AdStarted, and stopTimeout is armed
     * by scheduleStopAd. cancelPendingTimers clears all of them.
     */
    internal var handshakeTimeout: Runnable? = null
    private var initTimeout: Runnable? = null
    private var adStartTimeout: Runnable? = null
    private var stopTimeout: Runnable? = null
    private var linearCheckRunnable: Runnable? = null

    /**
     * closed is set by the first of finishWithError, closeAd or onDestroy, so the listener gets a
     * single close or error report. loadHandled keeps the first-load setup in AdLoaded from
     * repeating if the creative fires AdLoaded again.
     */
    internal val closed = AtomicBoolean(false)
    internal val loadHandled = AtomicBoolean(false)
    /**
     * Back presses are swallowed until showSkipButton sets this flag, unless the video has already
     * completed or stopped.
     */
    private val backEnabled = AtomicBoolean(false)
    /**
     * Makes trackSkipOnce report onSkipped a single time, even though a skip can be seen from the
     * skip click, AdSkipped and AdStopped.
     */
    private val skipTracked = AtomicBoolean(false)

    internal var webView: WebView? = null
    /**
     * Read from ThreadManager on every access rather than cached, so all posts and removals in
     * this class go to the same shared main-thread handler.
     */
    private val mainHandler: Handler
        get() = ThreadManager.mainHandler

    /**
     * Volatile because it is written from the JavaScript bridge thread (AdClickThru) and from
     * handleNavigationUrl. Both use it to drop clicks that come less than 750 ms after the last
     * accepted one.
     */
    @Volatile
    private var lastClickTime: Long = 0

    internal var mraidBridge: MraidCommandHandler? = null

    /**
     * Wall-clock millis taken at onCreate. Log and close messages subtract it to report how long
     * rendering took.
     */
    internal var startTime: Long = 0

    // OMID
    internal var adSessionConfig: AdSessionConfiguration? = null
    internal var adSessionContext: AdSessionContext? = null
    internal var omidPartner: Partner? = null

    /**
     * Created together in startOmidSession. Every call on them is wrapped in try/catch and posted
     * to the main thread, so OMID failures never interrupt playback.
     */
    private var adSession: AdSession? = null
    private var adEvents: AdEvents? = null
    private var mediaEvents: MediaEvents? = null

    // VPAID/SIMID related
    internal var isSimid = false
    /**
     * Set in onPause and openUrl, cleared in onResume. updateExposure reports 0% while it is set,
     * and onWindowFocusChanged checks it so pause and resume are not re-entered.
     */
    private val paused = AtomicBoolean(false)
    private val adStarted = AtomicBoolean(false)
    private val adCompleted = AtomicBoolean(false)
    internal val adStopped = AtomicBoolean(false)
    internal val handshakeReceived = AtomicBoolean(false)
    private val adLoaded = AtomicBoolean(false)
    internal val muted = AtomicBoolean(false)
    internal val networkAvailable = AtomicBoolean(false)
    internal val exposureTracking = AtomicBoolean(false)
    /**
     * -1 until the page reports an end card through onEndCardChanged or a skip click advances it.
     * onPause and onResume treat any value of 0 or more as the end-card phase, and every onClick
     * report carries it.
     */
    internal var endCardIndex = -1

    internal var adState: AdState = AdState.LOADING
    internal val privacyAllowed = AtomicBoolean(false)

    /**
     * Filled from intent extras in onCreate. A missing extra becomes an empty string, which the
     * click, icon and SIMID checks treat as "not provided".
     */
    internal var videoUrl: String = ""
    internal var localVideoUrl: String = ""
    internal var simidCreativeUrl: String = ""
    private var clickUrl: String = ""
    internal var iconClickUrl: String = ""
    private var iconResourceUrl: String = ""
    private var localIconUrl: String = ""
    private var adCreativeData: String = ""
    /**
     * Passed as the desired bitrate argument of vpaidInitAd. The default is 500 when the extra is
     * missing.
     */
    private var adBitrate: Int = 500

    /**
     * Skip offset in seconds. onCreate overwrites this field default with the "offsetTime" extra
     * (defaulting to 15), and startOmidSession reports it as the skip offset in VastProperties.
     */
    private var offsetTime: Int = 5

    /**
     * Creative-reported duration in seconds, where -1 means unknown. It is volatile because
     * evaluateJavascript callbacks write it. vastDuration from the intent is the fallback used by
     * startMediaOnce.
     */
    @Volatile
    private var adDuration: Float = -1f
    private var vastDuration: Float = -1f

    /**
     * mediaStarted keeps MediaEvents.start to a single call. skipEnabled turns true when the
     * countdown reaches zero. skipRequested marks a user skip so that a later AdStopped is treated
     * as a skip and not as an abnormal stop.
     */
    private val mediaStarted = AtomicBoolean(false)
    internal val skipEnabled = AtomicBoolean(false)
    private val skipRequested = AtomicBoolean(false)

    /**
     * Per-end-card skip countdowns parsed from the config's skip.timer array. Card n uses entry n,
     * cards past the end reuse the last entry, and an empty list means 5 seconds.
     */
    internal var endCardSkipTimers: List<Int> = emptyList()

    /**
     * Whether the creative reports itself as linear. It starts true and is refreshed by
     * queryLinearState after each AdLinearChange event.
     */
    private val adLinear = AtomicBoolean(true)

    /**
     * Last exposure percentage sent to MRAID. -1 can never match a computed 0..100 value, so the
     * first poll after setExposureEnabled(true) always sends an event.
     */
    private var lastExposedPercent = -1

    /**
     * Display density with a fallback of 1 when it reads 0, so the px-to-dp divisions in resize
     * and init scripts cannot divide by zero.
     */
    private val density by lazy { resources.displayMetrics.density.takeIf { it != 0f } ?: 1f }

    private var exposureEnabled = false
    /**
     * Polls updateExposure every 250 ms by reposting itself while exposureEnabled stays true.
     * setExposureEnabled(false) and onDestroy remove it from the handler.
     */
    private val exposureRunnable = object : Runnable {

        override fun run() {
            if (exposureEnabled) {
                updateExposure()
                mainHandler.postDelayed(this, 250)
            }
        }
    }

    /**
     * Diagnostic text appended to error and close messages by finishWithError and closeAd. It is
     * volatile because other threads may write it.
     */
    @Volatile
    internal var infoLogs: String = ""

    companion object {
        const val DEFAULT_FLAGS = 0

        /**
         * Watchdog durations: 5 s for AdStarted after AdLoaded, 8 s for AdLoaded after the init
         * call, 3 s for AdStopped after stopAd, and a 600 ms grace after a skip click before a
         * stop is forced.
         */
        private const val AD_START_TIMEOUT_MS = 5000L
        private const val AD_LOAD_TIMEOUT_MS = 8000L
        private const val VPAID_STOP_TIMEOUT_MS = 3000L
        private const val STOP_AD_GRACE_MS = 600L
    }


    /**
     * Computes the share of the WebView's area that is on screen and sends it to MRAID as an
     * exposure change, with the visible rectangle converted to dp. Example: a 1080x1920 view with
     * a visible rect of 1080x960 gives 1080*960*100/(1080*1920) = 50%. The products are taken as
     * Long so width*height*100 cannot overflow Int for large views. Events are only sent when the
     * percentage changes.
     */
    internal fun updateExposure() {
        try {
            val wv = webView ?: return
            if (!exposureTracking.get()) return

            val rect = Rect()
            val visible = wv.getGlobalVisibleRect(rect)

            val w = wv.width
            val h = wv.height

            // The ad counts as 0% exposed when it is paused, not VISIBLE, has zero size, or
            // getGlobalVisibleRect finds no visible part.
            val exposedPercent =
                if (visible && w > 0 && h > 0 && !paused.get() && wv.visibility == View.VISIBLE) {
                    ((rect.width().toLong() * rect.height().toLong() * 100L) / (w.toLong() * h.toLong()))
                        .toInt().coerceIn(0, 100)
                } else {
                    // Empties the rectangle so the event reports x, y, width and height as 0
                    // alongside the 0% value.
                    rect.setEmpty()
                    0
                }

            if (exposedPercent != lastExposedPercent) {
                lastExposedPercent = exposedPercent
                mraidBridge?.handleCommand(
                    "fireMraidExposureChangeEvent?exposedPercentage=$exposedPercent&x=${pxToDp(rect.left)}&y=${
                        pxToDp(
                            rect.top
                        )
                    }&width=${pxToDp(rect.width())}&height=${pxToDp(rect.height())}"
                )
            }
        } catch (t: Throwable) {
        }
    }

    /**
     * Arms the render watchdog first. AdUtils.renderTimeoutMs after creation, checkRenderTimeout
     * ends the ad with code 402 unless AdStarted has arrived. Reads all ad parameters from intent
     * extras, inflates the controls, applies styling and skip timers, starts the privacy icon
     * download, and then loads the creative page with or without OMID.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            startTime = System.currentTimeMillis()
            ThreadManager.runOnMainThreadWithDelayed({ checkRenderTimeout() }, AdUtils.renderTimeoutMs.get())

            // The activity is locked to portrait, and the dp screen size taken below is measured
            // in that orientation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            videoUrl = intent.getStringExtra("videoUrl") ?: ""
            localVideoUrl = intent.getStringExtra("localVideoUrl") ?: ""
            isSimid = intent.getBooleanExtra("isSimid", false)
            simidCreativeUrl = intent.getStringExtra("simidCreativeUrl") ?: ""

            clickUrl = intent.getStringExtra("clickUrl") ?: ""
            iconResourceUrl = intent.getStringExtra("iconStaticResourceUrl") ?: ""
            iconClickUrl = intent.getStringExtra("iconClickUrl") ?: ""
            localIconUrl = intent.getStringExtra("localIconUrl") ?: ""
            adCreativeData = intent.getStringExtra("adCreativeData") ?: ""
            adBitrate = intent.getIntExtra("adBitrate", 500)
            vastDuration = intent.getFloatExtra("vastDuration", -1f)


            // Whatever offsetTime is here becomes the starting countdown. applyStyling, which runs
            // after this, may replace it with the first configured skip.timer entry.
            offsetTime = intent.getIntExtra("offsetTime", 15)
            skipCountdown = offsetTime

            viewWidthDp = (resources.displayMetrics.widthPixels / density).toInt()
            viewHeightDp = (resources.displayMetrics.heightPixels / density).toInt()

            val vendorList = intent.getStringArrayListExtra("vendorList") ?: arrayListOf()
            val jsResourceList = intent.getStringArrayListExtra("jsResourceList") ?: arrayListOf()
            val paramsList = intent.getStringArrayListExtra("paramsList") ?: arrayListOf()

            setContentView(R.layout.activity_ad)

            hideSystemUi()

            webView = findViewById(R.id.webView)
            mraidBridge = webView?.let { MraidCommandHandler(it) }
            muteButton = findViewById(R.id.btnMute)
            unmuteButton = findViewById(R.id.btnUnmute)
            skipCountdownView = findViewById(R.id.tvSkipCountdown)
            skipButton = findViewById(R.id.btnSkip)
            ctaButton = findViewById(R.id.btnCta)
            privacyIcon = findViewById(R.id.btnPrivacy)

            // The click listeners and the privacy icon placement run before applyStyling, which
            // then recolors and repositions the CTA, mute and skip controls.
            bindClickListeners()
            applyStyling()

            parseSkipTimers()

            // When no icon click URL was supplied, a default opt-out address built with
            // AdUtils.ttIdParam is used, so the privacy icon still has a target.
            if (iconClickUrl.isEmpty()) {
                iconClickUrl = "https://adsdk.example/ad-opt-out/${AdUtils.ttIdParam}"
            }

            // Starts a background fetch of the icon image. The activity does not wait for it, and
            // the image is set on the main thread when decoding succeeds.
            loadIconBitmap()

            try {
                // The OMID partner exists only while the OM SDK is active. With a partner, the OM
                // SDK script asset is read asynchronously and handed to OmidSessionSetup together
                // with an initWebView callback. The early return stops initWebView from also being
                // called directly here.
                if (Omid.isActive()) {
                    omidPartner = Partner.createPartner("examplepartner", "1.5.2")
                }
                if (omidPartner != null) {
                    AdUtils.getAssetAsync(this, "cr_omsdk-v1_5_2.js",
                        { initWebView() }, OmidSessionSetup(this, jsResourceList, vendorList, paramsList))
                    return
                }
                initWebView()
            } catch (t: Throwable) {
                val s = t.stackTrace.joinToString("\n")
                finishWithError(
                    900,
                    "Issue While setting OMID in VPAID IS: ${t.message}\n$s"
                )
            }
        } catch (t: Throwable) {
            val s = t.stackTrace.joinToString("\n")
            finishWithError(
                900,
                "Issue While Rendering VPAID IS ${t.message}\n$s"
            )
        }
    }

    /**
     * Back is ignored while the video plays and no skip is offered. After completion, a stop or
     * skip availability, it reports a close with an empty message and finishes.
     */
    override fun onBackPressed() {
        if (!adCompleted.get() && !adStopped.get() && !backEnabled.get()) {
            return
        }
        PlayerConfig.listener?.onAdClosed("")
        finish()
    }

    /**
     * Asks the creative to stop and finishes the OMID session on the main thread. It then marks
     * the activity closed, so pending watchdogs and late events see it as closed, and tears down
     * timers and the WebView.
     */
    override fun onDestroy() {
        ThreadManager.runOnMainThread {
            try {
                webView?.evaluateJavascript(
                    "javascript:window.vpaidStopAd && window.vpaidStopAd()",
                    null
                )
            } catch (t: Throwable) {
            }
            try {
                adSession?.finish()
                adSession = null
            } catch (t: Throwable) {
            }
        }

        try {
            closed.set(true)
            cancelPendingTimers()
            cancelSkipCountdown()
            countdownRunnable?.let { mainHandler.removeCallbacks(it) }
            countdownRunnable = null

            // Stops exposure polling, which would otherwise keep reposting itself against a
            // destroyed WebView.
            try { mainHandler.removeCallbacks(exposureRunnable) } catch (_: Throwable) {}

            (webView?.parent as? ViewGroup)?.removeView(webView)

            // The WebView is detached from its parent before it is stopped, paused, cleared and
            // destroyed.
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()

            localVideoUrl = ""
            localIconUrl = ""
        } catch (t: Throwable) {
        }
        super.onDestroy()
    }

    /**
     * Pauses the WebView and marks the ad paused. During playback it notifies the listener, calls
     * vpaidPauseAd, stops the skip countdown and reports an OMID pause. In the end-card phase it
     * only stops the countdown and tells the MRAID page it is no longer visible.
     */
    override fun onPause() {
        try {
            super.onPause()
            webView?.onPause()
            paused.set(true)
            cancelCallback(linearCheckRunnable)
            if (adStarted.get() && !adCompleted.get() && !adStopped.get()) {
                PlayerConfig.listener?.onAdPaused()
                webView?.evaluateJavascript(
                    "javascript:window.vpaidPauseAd && window.vpaidPauseAd()",
                    null
                )
                // cancelSkipCountdown leaves skipCountdown unchanged, so a pause with 3 seconds
                // left resumes from 3 when showSkipCountdown runs in onResume.
                cancelSkipCountdown()

                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.pause()
                    } catch (t: Throwable) {

                    }
                }
            } else if (endCardIndex >= 0) {
                cancelSkipCountdown()
                mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=false")
            }

        } catch (t: Throwable) {
        }
    }

    /**
     * Mirrors onPause. During playback it resumes the creative, resizes it to the WebView's
     * current size in dp, restarts the skip countdown from its remaining value and reports an OMID
     * resume. In the end-card phase it restores the countdown and tells MRAID the page is visible
     * again.
     */
    override fun onResume() {
        try {
            super.onResume()
            webView?.onResume()
            paused.set(false)
            if (adStarted.get() && !adCompleted.get() && !adStopped.get()) {
                PlayerConfig.listener?.onAdResumed()
                // The display-size fallback applies only when webView is null. Example: a
                // 1080x2340 px WebView at density 2.75 is sent to vpaidResizeAd as 392.72727 by
                // 850.9091.
                val wvW = webView?.width ?: resources.displayMetrics.widthPixels
                val wvH = webView?.height ?: resources.displayMetrics.heightPixels
                webView?.evaluateJavascript(
                    "javascript:window.vpaidResumeAd && window.vpaidResumeAd()",
                    null
                )
                webView?.evaluateJavascript(
                    "javascript:window.vpaidResizeAd && window.vpaidResizeAd(${wvW / density}, ${wvH / density}, 'fullscreen')",
                    null
                )
                showSkipCountdown()

                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.resume()
                    } catch (t: Throwable) {

                    }
                }
            } else if (endCardIndex >= 0) {
                // The countdown restarts only if the skip button has not yet appeared, so an
                // already available skip stays available.
                if (!skipEnabled.get()) {

                    showSkipCountdown()
                }
                try {
                    mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")
                } catch (t: Throwable) {
                }
            }
            // Rebuilds the linear-change check for a linear VPAID ad that is still running after
            // resume.
            if (adLinear.get() && !adStopped.get() && !closed.get() && !isSimid) {
                // Replace the linear-change check for the resumed state.
                cancelCallback(linearCheckRunnable)
                linearCheckRunnable = Runnable { checkLinearChangeTimeout() }
            }
        } catch (t: Throwable) {
        }
    }

    /**
     * Loss of window focus is handled like onPause and regaining it like onResume. The paused flag
     * keeps either from running twice. After focus returns to a loaded ad, the resize is posted to
     * the WebView so it runs with the laid-out size. System bars are hidden again because focus
     * changes can bring them back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            super.onWindowFocusChanged(hasFocus)
            if(hasFocus && adLoaded.get()) {
                webView?.post { resizeAd() }
            }
            if (!hasFocus) {
                if (!paused.get()) onPause()
            } else {
                if (paused.get()) onResume()
            }
            hideSystemUi()
        } catch (t: Throwable) {
        }
    }

    /**
     * Called by the page and by the end of the end-card sequence. closed makes it act once. An
     * empty msg is reported as a normal close with an empty message. A non-empty msg is wrapped
     * with infoLogs and the elapsed time since onCreate before onAdClosed.
     */
    @JavascriptInterface
    fun closeAd(msg: String) {
        try {
            if (!closed.getAndSet(true)) {
                cancelPendingTimers()
                cancelSkipCountdown()
                var fullMessage = ""
                if(msg != "") {
                    fullMessage = "Info Logs Are $infoLogs   TS = ${System.currentTimeMillis() - startTime} Issue while rendering through VPAID is $msg"
                }
                PlayerConfig.listener?.onAdClosed(fullMessage)
                finish()
            }
        } catch (t: Throwable) {

        }
    }

    /**
     * Click from the end-card page. It reports the current card index and tap position, opens the
     * URL, informs the MRAID bridge with an "open" command and records an OMID click. An empty URL
     * does nothing.
     */
    @JavascriptInterface
    fun handleClickEndCard(posX: Int, posY: Int, clickUrl: String) {
        try {
            if (clickUrl != "") {
                PlayerConfig.listener?.onClick(endCardIndex, posX, posY)
                openUrl(clickUrl)
                mraidBridge?.handleCommand("open")
                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.adUserInteraction(InteractionType.CLICK)
                    } catch (t: Throwable) {

                    }
                }
            }
        } catch (t: Throwable) {
        }
    }

    /**
     * Opens the privacy URL only after the ad has started or privacyAllowed is set, and only when
     * a URL is present.
     */
    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            if ((adStarted.get() || privacyAllowed.get()) && iconClickUrl != "") {
                PlayerConfig.listener?.onPrivacyClick()
                openUrl(iconClickUrl)
            }
        } catch (t: Throwable) {

        }
    }

    /**
     * Click on the playing video. It is ignored before AdStarted or when no click-through URL was
     * supplied.
     */
    @JavascriptInterface
    fun handleClickVideo(posX: Int, posY: Int) {
        try {
            if (adStarted.get() && clickUrl != "") {
                PlayerConfig.listener?.onClick(endCardIndex, posX, posY)
                openUrl(clickUrl)

                ThreadManager.runOnMainThread {

                    try {
                        mediaEvents?.adUserInteraction(InteractionType.CLICK)
                    } catch (t: Throwable) {

                    }
                }
            }
        } catch (t: Throwable) {


        }
    }

    /**
     * Records which end card the page is showing. onPause, onResume, onSkipClick and every onClick
     * report depend on this index.
     */
    @JavascriptInterface
    fun onEndCardChanged(index: Int) {
        try {
            endCardIndex = index
            PlayerConfig.listener?.onEndCardChanged(endCardIndex)
        } catch (t: Throwable) {

        }
    }


    @JavascriptInterface
    fun trackJsLogs(msg: String) {
    }

    /**
     * Parses an MRAID-style command string "name?query". split with limit 2 keeps any later "?"
     * inside the query. Example: "open?url=a%20b" gives command "open" and, after Uri.decode of
     * the text after "url=", the URL "a b". UI work is posted to the main thread because
     * JavaScript interface calls arrive on a WebView thread.
     */
    @JavascriptInterface
    fun sss(message: String) {
        try {
            val query = message.split("?", limit = 2)
            val cmd = query.firstOrNull().orEmpty()
            when (cmd) {
                "open" -> {
                    val url = if (query.size > 1) {
                        Uri.decode(query[1].substringAfter("url=", ""))
                    } else ""
                    if (url.isNotEmpty()) ThreadManager.runOnMainThread { openExternalUrl(url) }
                }

                "startExposure" -> ThreadManager.runOnMainThread { setExposureEnabled(true) }
                "unload", "close" -> ThreadManager.runOnMainThread { closeAdOrFinish() }
                "stopExposure" -> ThreadManager.runOnMainThread { setExposureEnabled(false) }
                "setOrientationProperties" -> {
                    PlayerConfig.listener?.onLog("setOrientationProperties ignored (fullscreen vpaid)")
                }

                else -> {
                    PlayerConfig.listener?.onLog("MRAID sss unhandled: $message")
                }
            }
        } catch (t: Throwable) {}
    }

    @JavascriptInterface
    fun trackLogs(msg: String) {
        try {
            PlayerConfig.listener?.onLog("VPAID JS: $msg")
        } catch (t: Throwable) {
        }
    }

    /**
     * Central handler for creative events pushed by the page. It runs on the WebView's JavaScript
     * bridge thread, so view and OMID work is posted to the main thread. Each event advances the
     * flags and watchdogs: AdHandshake leads to init, AdLoaded to start, AdStarted to playback
     * setup, and AdSkipped, AdStopped or AdError to the end card or to finishing. Exceptions,
     * including malformed dataJson, are logged and not rethrown.
     */
    @JavascriptInterface
    fun onVpaidEvent(name: String, dataJson: String) {
        try {
            when (name) {
                "AdLoaded" -> {
                    // Every AdLoaded cancels the init watchdog, queries icons, starts playback and
                    // re-arms the 5 s AdStarted watchdog. Only the first one starts the skip
                    // countdown, reports onAdLoaded and opens the OMID session.
                    adLoaded.set(true)
                    cancelCallback(initTimeout)

                    if (!loadHandled.get()) {
                        loadHandled.set(true)
                        ThreadManager.runOnMainThread { showSkipCountdown() }
                        PlayerConfig.listener?.onAdLoaded()
                        startOmidSessionAsync()
                    }
                    queryIcons()

                    ThreadManager.runOnMainThread { startAdPlayback() }

                    cancelCallback(adStartTimeout)
                    adStartTimeout = Runnable { checkAdStartedTimeout() }
                    ThreadManager.mainHandler.postDelayed(
                        adStartTimeout!!,
                        AD_START_TIMEOUT_MS
                    )
                }
                "AdStarted" -> {
                    // Cancels the start watchdog and reports the dp screen size and mute state.
                    // Control setup happens on the main thread in onAdStartedSetup.
                    adStarted.set(true)
                    cancelCallback(adStartTimeout)
                    PlayerConfig.listener?.onAdStarted(viewWidthDp.toString(), viewHeightDp.toString(), "false", muted.get())

                    ThreadManager.runOnMainThread { onAdStartedSetup() }
                }

                "AdImpression" -> {
                    PlayerConfig.listener?.onAdImpression()
                    ThreadManager.runOnMainThread {
                        try {
                            adEvents?.impressionOccurred()
                        } catch (t: Throwable) {
                        }
                    }
                }
                "AdVideoStart" -> {
                    // Duration is looked up first so startMediaOnce can give OMID a real duration
                    // when the creative or video element knows it.
                    ThreadManager.runOnMainThread { queryVideoDuration() }
                }

                "AdVideoFirstQuartile" -> {
                    PlayerConfig.listener?.onFirstQuartile()
                    ThreadManager.runOnMainThread {
                        try {
                            mediaEvents?.firstQuartile()
                        } catch (t: Throwable) {

                        }
                    }
                }
                "AdVideoMidpoint" -> {
                    PlayerConfig.listener?.onMidpoint()
                    ThreadManager.runOnMainThread {
                        try {
                            mediaEvents?.midpoint()
                        } catch (t: Throwable) {

                        }
                    }
                }
                "AdVideoThirdQuartile" -> {
                    PlayerConfig.listener?.onThirdQuartile()
                    ThreadManager.runOnMainThread {
                        try {
                            mediaEvents?.thirdQuartile()
                        } catch (t: Throwable) {

                        }
                    }
                }
                "AdVideoComplete" -> {
                    // Marks completion before any later AdStopped arrives, so that AdStopped
                    // branch loads the end card instead of failing.
                    adCompleted.set(true)
                    PlayerConfig.listener?.onComplete()
                    PlayerConfig.listener?.onAdEnded()
                    ThreadManager.runOnMainThread {
                        try {
                            mediaEvents?.complete()
                        } catch (t: Throwable) {

                        }
                    }
                }
                "AdPaused" -> { }
                "AdPlaying" -> { }
                "AdSkipped" -> {
                    // The first of AdSkipped or AdStopped wins through adStopped. A skip is only
                    // reported if the video had not already completed, and the end card follows
                    // either way.
                    if (!adStopped.get()) {
                        adStopped.set(true)
                        cancelPendingTimers()
                        cancelSkipCountdown()

                        ThreadManager.runOnMainThread { hideControls() }
                        PlayerConfig.listener?.onAdEnded()

                        if (!adCompleted.get()) {
                            trackSkipOnce()
                            ThreadManager.runOnMainThread {
                                try { mediaEvents?.skipped() } catch (t: Throwable) {}
                            }
                        }
                        loadEndCard()
                    }
                }
                "AdStopped" -> {
                    // What AdStopped means depends on what came before. After completion it loads
                    // the end card. After a skip request it reports the end and the skip, then
                    // loads the end card. Otherwise it finishes with code 0 and an empty message,
                    // which the listener receives as onAdClosed("") if the ad had started or as
                    // onError(0, "") if not.
                    if (!adStopped.get()) {
                        adStopped.set(true)
                        cancelPendingTimers()
                        countdownRunnable?.let { mainHandler.removeCallbacks(it) }
                        countdownRunnable = null

                        ThreadManager.runOnMainThread { hideControls() }

                        if (adCompleted.get()) {
                            loadEndCard()
                        } else if (skipRequested.get()) {
                            PlayerConfig.listener?.onAdEnded()
                            trackSkipOnce()
                            ThreadManager.runOnMainThread { try { mediaEvents?.skipped() } catch (_: Throwable) {} }
                            loadEndCard()
                        } else {
                            finishWithError(0, "")
                        }
                    }
                }
                "AdError" -> {
                    // An empty payload becomes an empty object, so the message falls back to
                    // "Unknown ad error". The code is 210 for SIMID and 300 for VPAID.
                    val obj = if (dataJson.isNotEmpty()) JSONObject(dataJson) else JSONObject()
                    val msg = obj.optString("message", "Unknown ad error")
                    finishWithError(if (isSimid) 210 else 300, msg)
                }
                "AdSizeChange" -> { }
                "AdLinearChange" -> {
                    ThreadManager.runOnMainThread { queryLinearState() }
                }
                "AdExpandedChange" -> {
                    ThreadManager.runOnMainThread { queryExpandedState() }
                }
                "AdRemainingTimeChange" -> { }
                "AdDurationChange" -> {
                    ThreadManager.runOnMainThread { queryAdDuration() }
                }
                "AdInteraction" -> {
                    val obj = if (dataJson.isNotEmpty()) JSONObject(dataJson) else JSONObject()
                    obj.optString("id", "")
                    ThreadManager.runOnMainThread {
                        try {
                            mediaEvents?.adUserInteraction(InteractionType.CLICK)
                        } catch (t: Throwable) {

                        }
                    }
                }
                "AdVolumeChange" -> {
                    ThreadManager.runOnMainThread { queryAdVolume() }
                }
                "AdClickThru" -> {
                    // Uses the URL from the event, or the VAST click URL when it is missing.
                    // playerHandles defaults to true and lets the native side open the URL. Clicks
                    // within 750 ms of the last accepted one are dropped. Example: an accepted
                    // click at 1000 ms makes one at 1500 ms return early and leaves lastClickTime
                    // at 1000, so one at 1800 ms is accepted.
                    val obj = if (dataJson.isNotEmpty()) JSONObject(dataJson) else JSONObject()
                    var outClickUrl = obj.optString("url", "")
                    if (outClickUrl.isEmpty()) outClickUrl = clickUrl
                    val playerHandles = obj.optBoolean("playerHandles", true)
                    val now = System.currentTimeMillis()
                    if (now - lastClickTime < 750) {
                        return
                    }
                    lastClickTime = now
                    PlayerConfig.listener?.onClick(endCardIndex, 0, 0)
                    if (playerHandles) openUrl(outClickUrl)
                    ThreadManager.runOnMainThread { reportClickThru() }
                }
                "AdUserAcceptInvitation",
                "AdUserMinimize",
                "AdUserClose" -> { }
                "AdSkippableStateChange" -> {
                    ThreadManager.runOnMainThread { querySkippableState() }
                }
                "AdLog" -> {
                    val obj = if (dataJson.isNotEmpty()) JSONObject(dataJson) else JSONObject()
                    PlayerConfig.listener?.onLog("VPAID AdLog: ${obj.optString("message", "")}")
                }
                "AdReportTracking" -> {
                    // Forwards the non-empty strings of trackingUrls to the listener. A missing
                    // array, or one holding only empty entries, reports nothing.
                    val obj = if (dataJson.isNotEmpty()) JSONObject(dataJson) else JSONObject()
                    val arr = obj.optJSONArray("trackingUrls")
                    if (arr != null) {
                        val urls = ArrayList<String>()
                        for (i in 0 until arr.length()) {
                            arr.optString(i, "").takeIf { it.isNotEmpty() }?.let { urls.add(it) }
                        }
                        if (urls.isNotEmpty()) {
                            PlayerConfig.listener?.onTrackingUrls(urls)
                        }
                    }
                }
                "AdHandshake" -> {
                    // The page is ready, so the handshake watchdog is cancelled and the matching
                    // init call is built. SIMID receives creative data and an environment object
                    // describing a muted-aware, full-screen, non-resizable player that handles
                    // skip, navigation and close. VPAID receives the dp size, 'fullscreen' view
                    // mode, bitrate, creative parameters and environment. Both paths then arm the
                    // 8 s AdLoaded watchdog.
                    handshakeReceived.set(true)
                    cancelCallback(handshakeTimeout)

                    val initScript: String
                    if (isSimid) {
                        val defaultVideoDetails = JSONObject().apply {
                            put("x", 0)
                            put("y", 0)
                            put("width", viewWidthDp)
                            put("height", viewHeightDp)
                        }

                        val creativeData = JSONObject().apply {
                            put("adParameters", adCreativeData)
                            put("clickThruUrl", clickUrl)
                        }

                        val environmentData = JSONObject().apply {
                            put("videoDimensions", defaultVideoDetails)
                            put("creativeDimensions", defaultVideoDetails)
                            put("fullscreen", true)
                            put("fullscreenAllowed", false)
                            put("variableDurationAllowed", true)
                            put("skippableState", "playerHandles")
                            put("version", "1.2")
                            put("siteUrl", "")
                            put("appId", packageName)
                            put("useragent", "")
                            put("deviceId", "")
                            put("muted", muted.get())
                            put("volume", if (muted.get()) 0.0 else 1.0)
                            put("navigationSupport", "playerHandles")
                            put("closeButtonSupport", "playerHandles")
                            put("nonlinearDuration", 0)
                        }

                        // JSONObject.quote turns each JSON object into an escaped JavaScript
                        // string literal, so the page receives strings and not object literals.
                        initScript =
                            "javascript:window.simidSendInit(${JSONObject.quote(creativeData.toString())}, ${
                                JSONObject.quote(environmentData.toString())
                            })"
                    } else {
                        val environmentVars = JSONObject()
                        environmentVars.put("isFullScreen", true)

                        val quotedCreativeData = JSONObject.quote(adCreativeData)

                        // The creative data is quoted the same way so quotes or newlines inside
                        // the ad parameters cannot break the script.
                        initScript =
                            "javascript:window.vpaidInitAd(${viewWidthDp}, ${viewHeightDp}, 'fullscreen', $adBitrate, $quotedCreativeData, ${
                                JSONObject.quote(environmentVars.toString())
                            })"
                    }
                    ThreadManager.runOnMainThread { evaluateJs(initScript) }

                    cancelCallback(initTimeout)
                    initTimeout = Runnable { checkAdLoadedTimeout() }
                    mainHandler.postDelayed(initTimeout!!, AD_LOAD_TIMEOUT_MS)
                }
                else -> {
                    PlayerConfig.listener?.onLog("Unhandled VPAID event: $name data=$dataJson")
                }
            }
        } catch (t: Throwable) {
            PlayerConfig.listener?.onLog("onVpaidEvent error for $name: ${t.message}")
        }
    }

    /**
     * Places the privacy icon with the close-button alignment and size from PlayerConfig, scaled
     * from dp to px (30 dp at density 3 is 90 px), and wires each control to its handler.
     */
    private fun bindClickListeners() {
        ViewLayoutHelper.positionIcon(privacyIcon,
            PlayerConfig.closeButtonHorizontalAlign,
            PlayerConfig.closeButtonVerticalAlign,
            (PlayerConfig.closeButtonWidth * density).toInt(),
            (PlayerConfig.closeButtonHeight * density).toInt()
        )
        muteButton?.setOnClickListener { onMuteClick() }
        unmuteButton?.setOnClickListener { onUnmuteClick() }
        skipButton?.setOnClickListener { onSkipClick() }
        ctaButton?.setOnClickListener { onCtaClick() }
        privacyIcon?.setOnClickListener { onPrivacyClick() }
    }

    private fun queryIcons() {
        ThreadManager.runOnMainThread { queryIconsAndCompanions() }
    }

    /**
     * Runs two independent queries. A creative that reports drawing its own icons has the native
     * privacy icon hidden. Companion data is decoded and logged. Each query has its own try so a
     * failure in one does not block the other.
     */
    private fun queryIconsAndCompanions() {
        try {
            webView?.evaluateJavascript(
                "javascript:window.vpaidGetAdIcons ? window.vpaidGetAdIcons() : false"
            ) { resultRaw -> handleIconsQuery(resultRaw) }
        } catch (t: Throwable) {
        }
        try {
            webView?.evaluateJavascript(
                "javascript:window.vpaidGetAdCompanions ? window.vpaidGetAdCompanions() : ''"
            ) { resultRaw -> handleCompanions(resultRaw) }
        } catch (t: Throwable) {
        }
    }

    /**
     * Loads the end-card page only when end-card configuration exists and the network is up at
     * this moment. In every other case, including exceptions, the ad finishes through
     * finishWithError(0, "").
     */
    private fun loadEndCard() {
        try {
            networkAvailable.set(isNetworkAvailable(this))
            if (PlayerConfig.endCardsJson != "" && networkAvailable.get()) {
                AdUtils.getAssetAsync(this, "video_fs_ec_native.html",
                    { finishWithError(0, "") }, VpaidWebViewLoader(this))
                return
            }
            finishWithError(0, "")
        } catch (t: Throwable) {
            finishWithError(0, "")
        }
    }


    /**
     * Creates the OMID session over the WebView, starts it and reports loaded with skippable
     * VastProperties: offsetTime as the skip offset, autoplay false and a standalone position. It
     * is reached through startOmidSessionAsync so the OMID calls run on the main thread, and it is
     * a no-op when OMID is inactive or no partner exists.
     */
    private fun startOmidSession() {
        try {
            if (Omid.isActive() && omidPartner != null) {
                if (adSession != null) {
                    adSession = null
                }
                adSession = AdSession.createAdSession(adSessionConfig, adSessionContext)
                adSession?.registerAdView(webView)
                adEvents = AdEvents.createAdEvents(adSession)
                mediaEvents = MediaEvents.createMediaEvents(adSession)
                adSession?.start()
                val props = VastProperties.createVastPropertiesForSkippableMedia(
                    offsetTime.toFloat(),
                    false,
                    Position.STANDALONE
                )
                adEvents?.loaded(props)
            }
        } catch (t: Throwable) {
        }
    }

    internal fun startOmidSessionAsync() {
        ThreadManager.runOnMainThread { startOmidSession() }
    }

    /**
     * Tells the MRAID page its size, max size and on-screen position in dp. Because the activity
     * is full screen, size and max size are both the WebView's own size.
     */
    internal fun sendMraidSizeEvents() {
        try {
            val viewW = pxToDp(webView?.width ?: viewWidthDp)
            val viewH = pxToDp(webView?.height ?: viewHeightDp)

            mraidBridge?.handleCommand("fireMraidSizeChangeEvent?width=$viewW&height=$viewH")
            mraidBridge?.handleCommand("fireMraidMaxSizeChangeEvent?width=$viewW&height=$viewH")

            val location = IntArray(2)
            webView?.getLocationOnScreen(location)

            val x = pxToDp(location[0])
            val y = pxToDp(location[1])

            mraidBridge?.handleCommand("fireMraidPositionChangeEvent?x=$x&y=$y&width=$viewW&height=$viewH")
        } catch (t: Throwable) {}
    }

    /**
     * Reads the creative's linear state after AdLinearChange. The page's default expression
     * returns true when vpaidGetAdLinear is absent.
     */
    private fun queryLinearState() {
        webView?.evaluateJavascript(
            "javascript:window.vpaidGetAdLinear ? window.vpaidGetAdLinear() : true"
        ) { resultRaw ->
                // Anything other than an explicit "true"/"false" counts as linear.
                val value = when (resultRaw?.trim()) {
                    "true" -> true
                    "false" -> false
                    else -> null
                } ?: true
                // While the ad is linear, the pending check is replaced unless the ad is stopped
                // or closed. A non-linear state only cancels it.
                adLinear.set(value)
                if (value) {
                    // Fresh AdLinearChange(true): replace the linear-change check.
                    cancelCallback(linearCheckRunnable)
                    if (!adStopped.get() && !closed.get()) {
                        linearCheckRunnable = Runnable { checkLinearChangeTimeout() }
                    }
                } else {
                    // Transition out of linear (non-linear / expanded overlay).
                    cancelCallback(linearCheckRunnable)
                }
        }
    }

    private fun queryExpandedState() {
        webView?.evaluateJavascript(
            "javascript:window.vpaidGetAdExpanded ? window.vpaidGetAdExpanded() : false"
        ) { _ -> }
    }

    /**
     * Only a positive reading replaces adDuration, so an unknown -1 result cannot erase a duration
     * already learned.
     */
    private fun queryAdDuration() {
        webView?.evaluateJavascript(
            "javascript:window.vpaidGetAdDuration ? window.vpaidGetAdDuration() : -1"
        ) { resultRaw ->
            resultRaw?.toFloatOrNull()?.let { if (it > 0) adDuration = it }
        }
    }

    /**
     * The script asks the VPAID API for a duration first and then the vpaidVideoSlot video
     * element, returning -1 when neither is a finite positive number. startMediaOnce runs in the
     * callback, or directly when webView is null or the call throws, so OMID media start is
     * attempted on every path.
     */
    private fun queryVideoDuration() {
        try {
            webView?.evaluateJavascript(
                "javascript:(function(){try{var d=window.vpaidGetAdDuration?window.vpaidGetAdDuration():-1;if(isFinite(d)&&d>0)return d;var v=document.getElementById('vpaidVideoSlot');return (v&&isFinite(v.duration)&&v.duration>0)?v.duration:-1;}catch(e){return -1;}})()"
            ) { resultRaw ->
                resultRaw?.toFloatOrNull()?.let { if (it > 0 && !it.isInfinite() && !it.isNaN()) adDuration = it }
                startMediaOnce()
            } ?: startMediaOnce()
        } catch (t: Throwable) {
            startMediaOnce()
        }
    }

    /**
     * Interprets the creative's reported volume. A negative value or unparseable result is
     * ignored. Zero or below means muted. The listener hears mute or unmute only when the state
     * flips, while the icons and the OMID volume are updated on every valid reading. Example: 0.5
     * after a muted state sets unmuted, calls onUnmute and reports volume 0.5.
     */
    private fun queryAdVolume() {
        webView?.evaluateJavascript(
            "javascript:window.vpaidGetAdVolume ? window.vpaidGetAdVolume() : -1"
        ) { resultRaw ->
            if (resultRaw != null) {
                try {
                    resultRaw.toFloatOrNull()?.let { vol ->
                        if (!(vol < 0f)) {
                            val nowMuted = vol <= 0f
                            if (nowMuted != muted.get()) {
                                muted.set(nowMuted)
                                if (nowMuted) PlayerConfig.listener?.onMute() else PlayerConfig.listener?.onUnmute()
                            }
                            ThreadManager.runOnMainThread { applyMuteIcons(nowMuted) }
                            ThreadManager.runOnMainThread { reportVolumeChange(vol) }
                        }
                    }
                } catch (t: Throwable) {}
            }
        }
    }

    private fun querySkippableState() {
        webView?.evaluateJavascript(
            "javascript:window.vpaidGetAdSkippableState ? window.vpaidGetAdSkippableState() : false"
        ) { _ -> }
    }

    /**
     * Resizes the creative to the WebView's current pixel size converted to dp, in full-screen
     * view mode.
     */
    private fun resizeAd() {
        val wvW = webView?.width ?: resources.displayMetrics.widthPixels
        val wvH = webView?.height ?: resources.displayMetrics.heightPixels
        webView?.evaluateJavascript(
            "javascript:window.vpaidResizeAd && window.vpaidResizeAd(${wvW / density}, ${wvH / density}, 'fullscreen')",
            null
        )
    }

    /**
     * If the ad is still linear and running when this check fires, it asks the creative to stop
     * instead of failing at once. scheduleStopAd then waits for AdStopped.
     */
    private fun checkLinearChangeTimeout() {
        if (adLinear.get() && !adStopped.get() && !closed.get()) {
            scheduleStopAd("AdLinearChange(true) never followed by AdLinearChange(false)")
        }
    }

    private fun applyMuteIcons(isMuted: Boolean) {
        updateMuteButtons(isMuted)
    }

    /**
     * Exactly one of the pair is visible: the mute button while sound is on and the unmute button
     * while muted.
     */
    private fun updateMuteButtons(isMuted: Boolean) {
        muteButton?.visibility = if (isMuted) View.GONE else View.VISIBLE
        unmuteButton?.visibility = if (isMuted) View.VISIBLE else View.GONE
    }

    /**
     * Restyles the controls from the PlayerConfig.config JSON. getCornerPositions returns a triple
     * whose first corner is used for skip, second for mute and third for the CTA. Missing or
     * unparseable colors fall back to the defaults given here. Any JSON failure is logged and
     * skips the remaining styling, leaving the layout defaults in place.
     */
    private fun applyStyling() {
        try {
            val json = JSONObject(PlayerConfig.config)

            val positions = ViewLayoutHelper.getCornerPositions(
                PlayerConfig.closeButtonHorizontalAlign,
                PlayerConfig.closeButtonVerticalAlign
            )

            // ---- CTA button styling ----

            val cta = json.optJSONObject("cta")
            if (cta != null) {
                val ctaBgColor = parseColorOrDefault(Color.parseColor("#ff9933"), cta.optString("background_color"))
                val ctaFgColor = parseColorOrDefault(Color.BLACK, cta.optString("foreground_color"))
                val ctaText = cta.optString("text", ctaButton?.text?.toString() ?: "Learn More")
                val ctaCorner = positions.third
                // Sizes and paddings in the config are in dp and converted to px. Example: padding
                // 10 at density 2.75 becomes 27 px after truncation.
                val ctaPadding = dpToPx(cta.optInt("padding", 10))

                ctaButton?.text = ctaText

                ctaButton?.setTextColor(ctaFgColor)


                ctaButton?.let {
                    val ctaRadius = dpToPx(6).toFloat()
                    it.background =
                        GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = ctaRadius; setColor(ctaBgColor) }
                }
                ctaButton?.setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(6))

                ViewLayoutHelper.positionView(ctaButton,
                    ctaCorner.first,
                    ctaCorner.second,
                    null, null,
                    ctaPadding
                )
            }
            val mute = json.optJSONObject("mute")
            if (mute != null) {
                val muteBg = parseColorOrDefault(Color.BLACK, mute.optString("background_color"))
                val muteFg = parseColorOrDefault(Color.parseColor("#ff9933"), mute.optString("foreground_color"))
                val muteSize = dpToPx(mute.optInt("control_size", 25))
                val muteCorner = positions.second
                val mutePadding = dpToPx(mute.optInt("padding", 10))

                for (iv in listOf(muteButton, unmuteButton)) {
                    iv?.let {
                        it.background =
                            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(muteBg) }
                    }
                    iv?.setColorFilter(muteFg)
                    iv?.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                    ViewLayoutHelper.positionView(iv,
                        muteCorner.first,
                        muteCorner.second,
                        muteSize, muteSize,
                        mutePadding
                    )
                }
                // The initial mute state comes from the config's "mute" field read as a string.
                // Only "true", case-insensitively, mutes, and any other text leaves the ad
                // unmuted.
                muted.set(mute.optString("mute", "false").toBoolean())
            }

            // ---- Skip button / countdown ----
            val skip = json.optJSONObject("skip")
            if (skip != null) {
                val skipBgColor = parseColorOrDefault(Color.parseColor("#ff9933"), skip.optString("background_color"))
                val skipFgColor = parseColorOrDefault(Color.BLACK, skip.optString("foreground_color"))
                val skipSize = dpToPx(skip.optInt("control_size", 25))
                val skipCorner = positions.first
                val skipPadding = dpToPx(skip.optInt("padding", 15))
                val skipFontSize = skip.optInt("font_size", 15)
                val skipBorderSize = dpToPx(skip.optInt("border_size", 0))


                skipButton?.let {
                    // Any border_size above 0 draws a fixed 1 dp stroke in the foreground color.
                    // The configured size only switches the border on.
                    val strokeWidth = if (skipBorderSize > 0) dpToPx(1) else 0
                    it.background =
                        GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(skipBgColor)
                            if (strokeWidth > 0) {
                                setStroke(strokeWidth, skipFgColor)
                            }
                        }
                }
                skipButton?.setColorFilter(skipFgColor)
                skipButton?.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                ViewLayoutHelper.positionView(skipButton,
                    skipCorner.first,
                    skipCorner.second,
                    skipSize, skipSize,
                    skipPadding
                )

                skipCountdownView?.setTextColor(skipFgColor)
                skipCountdownView?.setBackgroundColor(skipBgColor)
                skipCountdownView?.textSize = skipFontSize.toFloat()
                ViewLayoutHelper.positionView(skipCountdownView,
                    skipCorner.first,
                    skipCorner.second,
                    null, null,
                    skipPadding
                )


                val timers = skip.optJSONArray("timer")

                if (timers != null && timers.length() > 0) {
                    // The first timer entry becomes the video's skip countdown, and a non-numeric
                    // first entry falls back to offsetTime. Example: a timer of [5, 3] starts the
                    // video countdown at 5.
                    skipCountdown = timers.optInt(0, offsetTime)

                }
            }
        } catch (t: Throwable) {
            PlayerConfig.listener?.onLog("applyFsStyling error: ${t.message}")
        }
    }

    /**
     * Keeps the whole skip.timer array for the end cards. Entries that are not numbers become 5,
     * so [10, "x"] yields [10, 5]. A missing skip object or timer array leaves the list empty.
     */
    private fun parseSkipTimers() {
        try {
            val root = JSONObject(PlayerConfig.config)
            val skip = root.optJSONObject("skip")
            val arr = skip?.optJSONArray("timer") ?: return

            val list = mutableListOf<Int>()
            for (i in 0 until arr.length()) {
                list.add(arr.optInt(i, 5))
            }
            endCardSkipTimers = list

        } catch (t: Throwable) {
            PlayerConfig.listener?.onLog("parseEndCardSkipTimers error: ${t.message}")
        }
    }

    /**
     * Replaces the countdown text with the skip button and also allows the back button to close
     * the ad from now on.
     */
    private fun showSkipButton() {
        try {
            skipEnabled.set(true)
            skipCountdownView?.visibility = View.GONE
            skipButton?.visibility = View.VISIBLE
            backEnabled.set(true)
        } catch (t: Throwable) {
        }
    }

    /**
     * Configures the WebView for the creative: JavaScript on, autoplay without a user gesture, DOM
     * storage, no zoom and local file access for cached media. Then it loads simid_fs.html or
     * vpaid_fs.html through VpaidHtmlLoader. A SIMID ad without a creative URL ends here with code
     * 200, and a failure to read the asset ends with code 900.
     */
    internal fun initWebView() {
        try {
            val settings: WebSettings? = webView?.settings
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Exposes this activity to page script as window.android, which is how the creative
            // calls onVpaidEvent, closeAd, sss and the click handlers.
            webView?.addJavascriptInterface(this, "android")
            settings?.cacheMode = WebSettings.LOAD_DEFAULT
            settings?.javaScriptEnabled = true
            settings?.mediaPlaybackRequiresUserGesture = false
            settings?.setSupportZoom(false)
            settings?.builtInZoomControls = false
            settings?.displayZoomControls = false
            settings?.domStorageEnabled = true
            settings?.loadsImagesAutomatically = true
            settings?.setSupportMultipleWindows(true)
            settings?.loadWithOverviewMode = true
            settings?.useWideViewPort = true
            settings?.javaScriptCanOpenWindowsAutomatically = true
            settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings?.allowFileAccess = true
            settings?.allowContentAccess = true

            // Alert, confirm and beforeunload dialogs are confirmed at once and never shown, so
            // creative script cannot stall on a dialog in the full-screen ad.
            webView?.webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    result?.confirm()
                    return true
                }

                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    result?.confirm()
                    return true
                }

                override fun onJsBeforeUnload(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    result?.confirm()
                    return true
                }
            }

            webView?.webViewClient = object : VpaidWebViewClient(this@ShowFullScreenVideoVPAID) {
                // Once the page has loaded, it sends MRAID size and position, resizes the creative
                // if AdLoaded already arrived, and calls mraid.createNativeCallWV inside a try so
                // a page without MRAID is unaffected.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The WebView may already be destroyed when a late page-finished callback
                    // arrives.
                    if (webView == null) return
                    sendMraidSizeEvents()
                    if (adLoaded.get()) { resizeAd() }
                    webView?.evaluateJavascript(
                        "javascript:(function(){try{window.mraid.createNativeCallWV();}catch(e){}})();",
                        null
                    )
                    PlayerConfig.listener?.onLog(
                        "MRAID subtle patch applied ${System.currentTimeMillis() - startTime}"
                    )
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    val url = request?.url?.toString() ?: return super.shouldInterceptRequest(
                        view,
                        request
                    )
                    try {
                        // Serve locally cached video files directly.
                        if (url.startsWith("file://") && url.contains(".mp4")) {
                            val path = request.url?.path ?: return null
                            val file = File(path)
                            if (file.exists()) {
                                return WebResourceResponse("video/mp4", null, file.inputStream())
                            }
                        }
                    } catch (t: Throwable) {
                    }
                    return null
                }
            }



            try {
                if (isSimid && simidCreativeUrl.isEmpty()) {
                    finishWithError(200, "No SIMID creative url provided")
                    return
                }
                networkAvailable.set(isNetworkAvailable(this@ShowFullScreenVideoVPAID))
                val assetName = if (isSimid) "simid_fs.html" else "vpaid_fs.html"
                AdUtils.getAssetAsync(
                    this@ShowFullScreenVideoVPAID, assetName,
                    { finishWithError(900, "Error While getting vpaid_fs.html") }, VpaidHtmlLoader(this, assetName))
            } catch (t: Throwable) {
                val s = t.stackTrace.joinToString("\n")
                finishWithError(
                    900,
                    "${t.message}\n$s"
                )
            }

        } catch (t: Throwable) {

        }

    }

    private fun loadIconBitmap() {
        if (iconResourceUrl.isEmpty()) return
        ThreadManager.runBackgroundTask {
            try {
                val bmp: Bitmap? = if (localIconUrl.isNotEmpty()) {
                    BitmapFactory.decodeFile(localIconUrl.removePrefix("file://"))
                } else {
                    var connection: HttpURLConnection? = null
                    try {
                        connection = URL(iconResourceUrl).openConnection() as HttpURLConnection
                        connection.connectTimeout = 15000
                        connection.readTimeout = 15000
                        connection.connect()
                        connection.inputStream.use { BitmapFactory.decodeStream(it) }
                    } finally {
                        connection?.disconnect()
                    }
                }
                if (bmp != null) {
                    ThreadManager.runOnMainThread { setPrivacyIconImage(bmp) }
                }
            } catch (t: Throwable) {
            }
        }
    }

    private fun setPrivacyIconImage(bitmap: Bitmap) {
        try {
            privacyIcon?.setImageBitmap(bitmap)
        } catch (t: Throwable) {

        }
    }

    /**
     * Any running countdown is cancelled first, so two runnables never decrement skipCountdown
     * together. A value of 0 or less shows the skip button immediately. Example starting at 3: the
     * text reads 3, then 2, 1 and 0 at one-second steps, and the skip button replaces it on the
     * fourth tick.
     */
    internal fun showSkipCountdown() {
        cancelSkipCountdown()
        if (skipCountdown <= 0) {
            showSkipButton()
            return
        }
        skipCountdownView?.visibility = View.VISIBLE
        skipButton?.visibility = View.GONE
        skipCountdownView?.text = "$skipCountdown"
        countdownRunnable = object : Runnable {
            override fun run() {
                if (skipCountdown > 0) {
                    skipCountdown--
                    skipCountdownView?.text = "$skipCountdown"
                    mainHandler.postDelayed(this, 1000)
                } else {
                    countdownRunnable = null
                    showSkipButton()
                }
            }
        }
        mainHandler.postDelayed(countdownRunnable!!, 1000)
    }

    private fun cancelSkipCountdown() {
        try {
            countdownRunnable?.let { mainHandler.removeCallbacks(it) }
            countdownRunnable = null
        } catch (t: Throwable) {

        }
    }

    internal fun cancelCallback(runnable: Runnable?) {
        if (runnable != null) {
            try {
                mainHandler.removeCallbacks(runnable)
            } catch (t: Throwable) {
            }
        }
    }

    /**
     * Clears the lifecycle watchdogs and the linear check. The skip countdown, the skip grace
     * runnable and exposure polling are not touched here.
     */
    private fun cancelPendingTimers() {
        try {
            handshakeTimeout?.let { cancelCallback(it) }; handshakeTimeout = null
            initTimeout?.let { cancelCallback(it) }; initTimeout = null
            adStartTimeout?.let { cancelCallback(it) }; adStartTimeout = null
            stopTimeout?.let { cancelCallback(it) }; stopTimeout = null
            linearCheckRunnable?.let { cancelCallback(it) }; linearCheckRunnable = null
        } catch (t: Throwable) {
        }
    }

    /**
     * The first call wins through closed. Once AdStarted has arrived, the end is reported as
     * onAdClosed. Before that it is reported as onError with the code. An empty message stays
     * empty instead of picking up infoLogs. finish runs outside the try, so the activity ends even
     * if a listener throws.
     */
    internal fun finishWithError(errorCode: Int, message: String) {
        if (closed.getAndSet(true)) return
        try {
            cancelPendingTimers()
            cancelSkipCountdown()

            countdownRunnable?.let { mainHandler.removeCallbacks(it) }
            countdownRunnable = null

            val fullMessage = if (message != "") message + " + Info Logs are \n " + infoLogs else ""
            if (adStarted.get()) {
                PlayerConfig.listener?.onAdClosed(fullMessage)
            } else {
                PlayerConfig.listener?.onError(errorCode, fullMessage)
            }
        } catch (t: Throwable) {

        }
        finish()
    }

    private fun evaluateJs(javascript: String) {
        webView?.evaluateJavascript(javascript, null)
    }

    /**
     * Truncates toward zero. Example: 25 dp at density 2.75 is 68.75, which becomes 68 px.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    /**
     * Reads the raw density instead of the lazy fallback field. A zero density or a failure
     * returns the pixel value unchanged.
     */
    private fun pxToDp(px: Int): Int {
        return try {
            val density = resources.displayMetrics.density
            if (density > 0f) (px / density).toInt() else px
        } catch (t: Throwable) {
            px
        }
    }

    /**
     * An empty or missing string, or one Color.parseColor rejects, yields the default color.
     */
    private fun parseColorOrDefault(defaultColor: Int, colorStr: String?): Int {
        if (colorStr.isNullOrEmpty()) return defaultColor
        return try {
            Color.parseColor(colorStr)
        } catch (t: Throwable) {
            defaultColor
        }
    }

    /**
     * On API 30 and above it hides the system bars through the insets controller and lets a swipe
     * show them briefly. Older versions get the equivalent immersive-sticky full-screen flags.
     */
    private fun hideSystemUi() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                val controller = window.insetsController
                controller?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    it.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION") run {
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                }
            }
        } catch (t: Throwable) {
        }
    }

    /**
     * evaluateJavascript delivers results JSON-encoded, so a JavaScript true arrives as the text
     * "true". Anything else keeps the native privacy icon.
     */
    private fun handleIconsQuery(resultRaw: String?) {
        val adShowsIcons = resultRaw?.trim() == "true"
        if (adShowsIcons) ThreadManager.runOnMainThread { hidePrivacyIcon() }
    }

    private fun hidePrivacyIcon() {
        privacyIcon?.visibility = View.GONE
    }

    /**
     * The companions result arrives as a JSON string literal, so JSONTokener unwraps the quotes. A
     * null result, a non-string value or an empty string stops here, as does a parse that finds no
     * companions.
     */
    private fun handleCompanions(rawValue: String?) {
        try {
            val decoded = (JSONTokener(rawValue ?: "\"\"").nextValue() as? String).orEmpty()
            if (decoded.isEmpty()) return
            val companions = AdUtils.parseCompanionAds(decoded)
            if (companions.isEmpty()) return
            AdUtils.toJsonArray(companions)
            PlayerConfig.listener?.onLog("Received Companions From Vpaid $companions")
        } catch (t: Throwable) {

        }
    }

    /**
     * Applies mute to the vpaidVideoSlot video element and to the VPAID volume API, each in its
     * own try so a missing one does not block the other. It then updates the icons and the flag.
     * notifyListener is false when onAdStartedSetup only syncs the initial state, and true for
     * user taps.
     */
    private fun setMuted(newMuted: Boolean, notifyListener: Boolean) {
        val vol = if (newMuted) 0 else 1
        try {
            val js = """
        javascript:(function(){
            try {
                var v = document.getElementById('vpaidVideoSlot');
                if (v) {
                    v.muted = $newMuted;
                    v.volume = $vol;
                }
            } catch (e) {}
            try {
                window.vpaidSetVolume && window.vpaidSetVolume($vol);
            } catch (e) {}
        })();
    """.trimIndent()

            evaluateJs(js)
            updateMuteButtons(newMuted)

            muted.set(newMuted)

            if (notifyListener) {
                if (newMuted) PlayerConfig.listener?.onMute() else PlayerConfig.listener?.onUnmute()
            }
        } catch (t: Throwable) {

        }
    }

    /**
     * Enabling restarts polling with lastExposedPercent reset, so the first poll always sends an
     * event. While paused, enabling only records the flag without posting. Disabling removes the
     * pending poll.
     */
    private fun setExposureEnabled(enabled: Boolean) {
        try {
            exposureEnabled = enabled
            if (enabled && !paused.get()) {
                if (exposureEnabled) {
                    mainHandler.removeCallbacks(exposureRunnable)
                    lastExposedPercent = -1
                    mainHandler.post(exposureRunnable)
                }
            } else {
                mainHandler.removeCallbacks(exposureRunnable)
            }
        } catch (t: Throwable) {
        }
    }

    /**
     * Reports OMID media start at most once. The duration is the creative's value when it is
     * finite and positive, otherwise vastDuration when positive, otherwise 0. Example: adDuration
     * -1 with vastDuration 30 starts with 30 s. Volume is 0 when muted and 1 otherwise.
     */
    private fun startMediaOnce() {
        try {
            if (mediaStarted.getAndSet(true)) return
            val jsDur = adDuration.takeIf { it > 0 && !it.isInfinite() && !it.isNaN() }
            val duration = jsDur ?: if (vastDuration > 0) vastDuration else 0f
            if (duration < 0) {
                PlayerConfig.listener?.onLog("OMID media start skipped: VPAID duration unknown")
                return
            }
            val vol = if (muted.get()) 0f else 1f
            mediaEvents?.start(duration, vol)
        } catch (t: Throwable) {
        }
    }

    /**
     * Resizes the creative to the full WebView before calling vpaidStartAd, and reads the duration
     * on the way. Unlike queryAdDuration, this callback stores -1 when the result is not a number.
     */
    private fun startAdPlayback() {
        val wvW = webView?.width ?: resources.displayMetrics.widthPixels
        val wvH = webView?.height ?: resources.displayMetrics.heightPixels
        webView?.evaluateJavascript(
            "javascript:window.vpaidResizeAd && window.vpaidResizeAd(${wvW / density}, ${wvH / density}, 'fullscreen')",
            null
        )
        webView?.evaluateJavascript(
            "javascript:window.vpaidGetAdDuration ? window.vpaidGetAdDuration() : -1"
        ) { resultRaw ->
            adDuration = resultRaw?.toFloatOrNull() ?: -1f
        }

        webView?.evaluateJavascript(
            "javascript:window.vpaidStartAd && window.vpaidStartAd()", null
        )
    }

    /**
     * Fires AdUtils.renderTimeoutMs after onCreate. An ad that has not started by then fails with
     * code 402. If the ad already closed, the closed guard in finishWithError makes this a no-op.
     */
    private fun checkRenderTimeout() {
        if (!adStarted.get()) {
            finishWithError(402, "SLOW_ACTIVITY_RENDER_ERR_VPAID ")
        }
    }

    /**
     * A missing AdStarted does not fail immediately. The creative is asked to stop, and only a
     * missing AdStopped afterwards fails the ad.
     */
    private fun checkAdStartedTimeout() {
        if (!adStarted.get() && !adStopped.get() && !closed.get()) {
            scheduleStopAd("no AdStarted received after startAd()")
        }
    }

    /**
     * Calls vpaidStopAd and then arms a 3 s watchdog that fails with code 205 and the given reason
     * if AdStopped has not arrived. An AdStopped that does arrive goes through the normal
     * AdStopped branch.
     */
    private fun scheduleStopAd(reasonForLog: String) {
        try {
            webView?.evaluateJavascript(
                "javascript:window.vpaidStopAd && window.vpaidStopAd()",
                null
            )
        } catch (t: Throwable) {

        }
        cancelCallback(stopTimeout)
        stopTimeout = Runnable { checkStopTimeout(reasonForLog) }
        ThreadManager.mainHandler.postDelayed(stopTimeout!!, VPAID_STOP_TIMEOUT_MS)
    }

    /**
     * Fires 8 s after the init call. No AdLoaded by then ends the ad with code 202.
     */
    private fun checkAdLoadedTimeout() {
        if (!adLoaded.get() && !closed.get()) {
            finishWithError(
                202,
                "initAd() called but no AdLoaded received in time"
            )
        }
    }

    private fun checkStopTimeout(reasonForLog: String) {
        if (!adStopped.get() && !closed.get()) {
            finishWithError(
                205,
                "stopAd() called ($reasonForLog) but no AdStopped received in time"
            )
        }
    }

    /**
     * Runs on the main thread after AdStarted. It pushes the current mute state into the creative
     * without notifying the listener, shows the CTA and privacy icon when their URLs exist, resets
     * the linear state for VPAID, and starts a ViewabilityTracker on the WebView.
     */
    private fun onAdStartedSetup() {
        updateMuteButtons(muted.get())
        setMuted(muted.get(), false)
        if (clickUrl.isNotEmpty()) {
            ctaButton?.visibility = View.VISIBLE
        }
        if (iconClickUrl.isNotEmpty()) {
            privacyIcon?.visibility = View.VISIBLE
        }
        adLinear.set(true)
        cancelCallback(linearCheckRunnable)
        if (!isSimid) {
            linearCheckRunnable = Runnable { checkLinearChangeTimeout() }

        }

        try {
            (webView?.let { ViewabilityTracker(it, ViewabilityCallback(), 2000L) })?.start()
        } catch (t: Throwable) {
        }
    }

    private fun onMuteClick() = setMuted(true, true)
    private fun onUnmuteClick() = setMuted(false, true)

    /**
     * Handles the MRAID "open" command from sss. The click is reported only after startActivity
     * succeeds, so a URL no app can open reports nothing.
     */
    private fun openExternalUrl(urlToOpen: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen))
            startActivity(intent)
            PlayerConfig.listener?.onClick(endCardIndex, 0, 0)
        } catch (t: Throwable) {

        }
    }

    /**
     * Marks the ad paused before leaving for the browser, so exposure reads 0 right away. Failures
     * to start the activity are swallowed.
     */
    private fun openUrl(url: String) {
        try {
            if (url.isEmpty()) return
            paused.set(true)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            this@ShowFullScreenVideoVPAID.startActivity(intent)
        } catch (t: Throwable) {
        }
    }

    /**
     * Turns a page navigation into a click-through. Empty and about:blank URLs are ignored, and
     * the 750 ms debounce is shared with AdClickThru through lastClickTime.
     */
    internal fun handleNavigationUrl(url: String?) {
        try {
            if (url.isNullOrEmpty() || url == "about:blank") return
            val now = System.currentTimeMillis()
            if (now - lastClickTime >= 750) {
                lastClickTime = now
                PlayerConfig.listener?.onClick(endCardIndex, 0, 0)
                openUrl(url)
                mraidBridge?.handleCommand("open")
                ThreadManager.runOnMainThread { reportEndCardClickThru() }
            }
        } catch (t: Throwable) {
        }
    }

    private fun reportClickThru() {
        try {
            mediaEvents?.adUserInteraction(InteractionType.CLICK)
        } catch (t: Throwable) {
        }
    }

    private fun onCtaClick() {

        if (!adStarted.get() || clickUrl.isEmpty()) return
        PlayerConfig.listener?.onClick(endCardIndex, 0, 0)

        openUrl(clickUrl)

        ThreadManager.runOnMainThread { reportOpenClick() }
    }

    private fun reportOpenClick() {
        try {
            mediaEvents?.adUserInteraction(InteractionType.CLICK)
        } catch (t: Throwable) {

        }
    }

    private fun reportVolumeChange(volume: Float) {
        try {
            mediaEvents?.volumeChange(volume)
        } catch (t: Throwable) {

        }
    }

    private fun reportEndCardClickThru() {
        try {
            mediaEvents?.adUserInteraction(InteractionType.CLICK)
        } catch (t: Throwable) {

        }
    }

    /**
     * Reports onSkipped only when the video did not complete and no skip was reported before.
     */
    private fun trackSkipOnce() {
        try {
            if (!adCompleted.get() && skipTracked.compareAndSet(false, true)) {
                PlayerConfig.listener?.onSkipped()
            }
        } catch (t: Throwable) {
        }
    }

    /**
     * Runs after the skip grace period. If the creative has not stopped yet, it calls vpaidStopAd
     * and feeds a local AdStopped into onVpaidEvent. Because skipRequested is already set, that
     * AdStopped is handled as a skip and leads to the end card.
     */
    private fun stopAdTimeout() {
        if (!adStopped.get()) {
            webView?.evaluateJavascript("javascript:window.vpaidStopAd && window.vpaidStopAd()", null)
            onVpaidEvent("AdStopped", "")
        }
    }

    private fun onPrivacyClick() {
        handleClickPrivacyIcon()
    }

    /**
     * Does nothing until the countdown has finished. During the video it asks the creative to
     * skip, reports the skip at once and gives the creative 600 ms before forcing a stop. After
     * the video it advances through end cards. Example with endCardCount 3 and timers [5, 3]: card
     * 0 moves to card 1 with a 3 s countdown, card 1 moves to card 2 reusing the last timer 3, and
     * card 2 closes the ad.
     */
    private fun onSkipClick() {
        if (skipEnabled.get()) {
            if (!adStopped.get()) {
                skipRequested.set(true)
                webView?.evaluateJavascript(
                    "javascript:window.vpaidSkipAd && window.vpaidSkipAd()",
                    null
                )
                skipRunnable = Runnable {
                    stopAdTimeout()
                }
                trackSkipOnce()
                mainHandler.postDelayed(skipRunnable!!, STOP_AD_GRACE_MS)
            } else {
                try {
                    val nextIdx = endCardIndex + 1
                    if (nextIdx < endCardCount) {
                        endCardIndex = nextIdx
                        webView?.evaluateJavascript("javascript:renderEndCard($nextIdx)", null)
                        PlayerConfig.listener?.onEndCardChanged(endCardIndex)
                        val timer = if (endCardSkipTimers.isEmpty()) 5
                        else endCardSkipTimers.getOrElse(nextIdx) { endCardSkipTimers.last() }
                        skipCountdown = timer
                        skipEnabled.set(false)
                        showSkipCountdown()
                    } else {
                        closeAd("")
                    }
                } catch (t: Throwable) {
                }
            }
        }
    }

    /**
     * Used for the page's "unload" and "close" commands. If closeAd throws, the activity still
     * finishes.
     */
    private fun closeAdOrFinish() {
        try {
            closeAd("")
        } catch (t: Throwable) {
            finish()
        }
    }

    /**
     * Called when the video stops so none of the playback controls remain over the end card.
     */
    private fun hideControls() {
        muteButton?.visibility = View.GONE
        unmuteButton?.visibility = View.GONE

        ctaButton?.visibility = View.GONE
        privacyIcon?.visibility = View.GONE
        skipCountdownView?.visibility = View.GONE
        skipButton?.visibility = View.GONE
    }
}
