/*
 * Plays a full-screen video ad in a WebView, then optionally a series of HTML end cards, and
 * reports each step to AdEventHolder.listener and to an Open Measurement (OMID) session. onCreate
 * reads the Intent extras, binds and styles the controls from the JSON config, and loads the
 * player page chosen by MIME type; the page then calls back through the @JavascriptInterface
 * methods. Those callbacks run on a WebView background thread, so OMID and view work is posted
 * with ThreadManager.runOnMainThread and wrapped so no exception reaches JavaScript. Skipping
 * moves from a countdown to the skip button, then to end cards advanced by the same button until
 * the last card closes the ad. AtomicBoolean flags such as videoStarted, videoCompleted,
 * skipClicked and paused decide which events each callback reports.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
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

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidCommandHandler
import tech.jalvalor.cracklertbsdk.core.domain.extension.AdContextHelper
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker

/**
 * Activity that owns the WebView player, the native overlay controls (mute, skip, CTA, privacy)
 * and the OMID session, and acts as the page's JavaScript bridge under the name "android".
 */
class ShowFullScreenVideo : AppCompatActivity() {

    // ── Views ────────────────────────────────────────────────────────────────────
    internal var webView: WebView? = null
    private var muteButton: ImageView? = null
    private var unmuteButton: ImageView? = null
    internal var skipCountdownView : TextView? = null
    private var skipButton: ImageView? = null
    private var ctaButton: Button? = null
    internal var privacyButton: ImageView? = null

    // ── Timing / end-card state ──────────────────────────────────────────────────
    private var density: Float = 1f
    /**
     * Seconds shown when a countdown starts; it is reset per end card from skipTimers, and a value
     * of zero or less makes startSkipCountdown show the skip button at once.
     */
    internal var skipOffset = 0
    /**
     * Set true only by showSkipButton and reset to false when the next end card is rendered;
     * skip-button taps are ignored while it is false.
     */
    internal val skipEnabled = AtomicBoolean(false)
    internal var skipCountdownTask: SkipCountdownTask? = null
    /**
     * Per-end-card skip offsets parsed from the config's skip.timer array; when it is empty, a
     * default of 5 is used for every card.
     */
    internal var skipTimers = listOf<Int>()
    /**
     * Upper bound for end-card navigation: once the next index would reach this count, the skip
     * button closes the ad.
     */
    internal var endCardCount = 0
    internal var startTime = 0L
    internal var renderStartTime = 0L
    private var finishTime = 0L
    internal var pageFinishTime = 0L
    private var videoStartTime = 0L
    /**
     * The -1 sentinel makes the first computed percentage, even 0, differ from the stored value,
     * so it is always sent; setExposureTracking resets it on every start.
     */
    private var exposedPercentage = -1
    internal var exposureActive = false
    internal val assetBaseUrl = "file:///android_asset/"
    /**
     * Runnable posted to the main handler; it is removed when exposure stops, when the activity is
     * paused and in onDestroy.
     */
    private val exposureTask = ExposureTask(this)
    /**
     * Timestamped diagnostics appended from both the bridge thread and the main thread; it is
     * attached to the render-timeout error and to closeAd messages.
     */
    @Volatile
    internal var logBuffer= ""

    // ── OMID ─────────────────────────────────────────────────────────────────────
    internal var adSessionConfiguration: AdSessionConfiguration? = null
    /**
     * Filled by the OMID setup callback and cleared if setup throws; scheduleOmidInit creates a
     * session only when the partner and this context are both non-null.
     */
    internal var adSessionContext: AdSessionContext? = null
    internal var partner : Partner? = null
    private var adSession : AdSession? = null
    private var adEvents : AdEvents? = null
    internal var mediaEvents : MediaEvents? = null

    /**
     * Created only in loadEndCard, so it is null during the video and the handleCommand calls in
     * onPause, onResume and the exposure helpers do nothing until end cards load.
     */
    internal var mraidBridge: MraidCommandHandler? = null
    /**
     * Fraction from 0 to 1, computed as the music-stream volume divided by its maximum; for
     * example, 7 of 15 gives about 0.467, and 0 is used while muted.
     */
    private var volume = 0f // Video volume
    // ── State ────────────────────────────────────────────────────────────────────
    private val paused = AtomicBoolean(false)
    private val videoStarted = AtomicBoolean(false)
    private val videoCompleted = AtomicBoolean(false)
    internal val skipClicked = AtomicBoolean(false)
    internal var adState = AdState.LOADING
    internal val exposureEnabled = AtomicBoolean(false)
    /**
     * Refreshed before the player page and again before the end cards load, so it reflects
     * connectivity at those two moments.
     */
    internal val networkAvailable = AtomicBoolean(false)
    internal val pageFinished = AtomicBoolean(false)

    // ── Config ───────────────────────────────────────────────────────────────────
    private var skipOffsetDefault = 5
    private var iconStaticUrl = ""
    private var clickUrl = ""
    internal var privacyUrl = ""
    internal var localVideoUrl = ""
    /**
     * Path to a locally cached icon; loadIconAsync decodes it instead of downloading iconStaticUrl
     * when it is non-empty.
     */
    private var localIconUrl = ""
    /**
     * Starts muted, is overwritten by the config's mute flag in applyStyling, and is overwritten
     * again by the state the page reports in trackStart.
     */
    internal val muted = AtomicBoolean(true)
    internal val trackStartCalled = AtomicBoolean(false)
    /**
     * Stays -1 during the video; onPause and onResume test for >= 0 to detect the end-card phase,
     * and click reports pass it along.
     */
    internal var endCardIndex = -1

    // ── Lifecycle ────────────────────────────────────────────────────────────────
    @SuppressLint("SetJavaScriptEnabled")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any failure during setup reports error 900 with the stack trace and closes the activity.
        try {
            super.onCreate(savedInstanceState)
            startTime = System.currentTimeMillis()


            // Render watchdog: if pageFinished is still false when AdUtils.renderTimeoutMs elapses
            // and the activity is not already finishing, it reports 402 with the timings and
            // logBuffer and closes.
            ThreadManager.runOnMainThreadWithDelayed({
                if (!pageFinished.get() && !isFinishing) {
                    finishTime = System.currentTimeMillis()
                    AdEventHolder.listener?.onError(
                        402,
                        "SLOW_ACTIVITY_RENDER_ERR_RTB process Time is ${renderStartTime - startTime} and finish time is ${finishTime - startTime}" + "and info logs are \n$logBuffer "
                    )
                    finish()
                }
            }, AdUtils.renderTimeoutMs.get())

            // ORIENTATION 2 selects sensor landscape; 1, a missing extra (0) or any other value
            // falls back to portrait.
            val orientation = intent.getIntExtra("ORIENTATION", 0)
            requestedOrientation =
                if (orientation == 1) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else if (orientation == 2) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            val videoUrl = intent.getStringExtra("videoUrl") ?: ""
            val videoContentType = intent.getStringExtra("videoType") ?: ""
            // The default is kept separately from skipOffset because it is also the offset
            // declared in the OMID VastProperties, while skipOffset changes per end card.
            skipOffsetDefault = intent.getIntExtra("offsetTime", 5)
            skipOffset = skipOffsetDefault

            // Read URLs from Intent
            clickUrl = intent.getStringExtra("clickUrl") ?: ""
            iconStaticUrl = intent.getStringExtra("iconStaticResourceUrl") ?: ""
            privacyUrl = intent.getStringExtra("iconClickUrl") ?: ""
            val vendors = intent.getStringArrayListExtra("vendorList") ?: arrayListOf()
            val jsRes = intent.getStringArrayListExtra("jsResourceList") ?: arrayListOf()
            val verifParams = intent.getStringArrayListExtra("paramsList") ?: arrayListOf()

            localVideoUrl = intent.getStringExtra("localVideoUrl") ?: ""
            localIconUrl = intent.getStringExtra("localIconUrl") ?: ""

            // The layout must be inflated before the findViewById calls; each view reference stays
            // nullable, and every later use goes through ?.
            setContentView(R.layout.activity_ad)
            webView = findViewById(R.id.webView)
            muteButton = findViewById(R.id.btnMute)
            unmuteButton = findViewById(R.id.btnUnmute)
            skipCountdownView = findViewById(R.id.tvSkipCountdown)
            skipButton = findViewById(R.id.btnSkip)
            ctaButton = findViewById(R.id.btnCta)
            privacyButton = findViewById(R.id.btnPrivacy)

            // Used to scale dp values from the config into pixels; a zero density is replaced by 1
            // so the scaled sizes never collapse to 0.
            density = resources.displayMetrics.density
            if (density == 0f) density = 1f

            val ttIdParam = AdUtils.ttIdParam
            // When the Intent carries no privacy URL, one is built from ttIdParam, so privacyUrl
            // is non-empty from here on and the privacy icon is shown once the video starts.
            privacyUrl = privacyUrl.ifEmpty { "https://ads.example/ad-opt-out/$ttIdParam" }

            // Order matters: the icon download starts in the background, styling reads the config
            // before the skip timers are parsed, and setupWebView then starts the asynchronous
            // page load.
            loadIconAsync()
            bindClickListeners()
            applyStyling()
            parseSkipTimers()
            setupWebView(videoUrl, videoContentType)
            hideSystemBars()

            // Initialize OMID
            try {
                // A partner is created only while the OMID SDK is active; with no partner, the
                // script is never fetched and no session is created.
                if (Omid.isActive()) {
                    partner = Partner.createPartner("examplepartner", "1.5.2")
                }
                if (partner != null) {
                    // Loads the OMID JavaScript asset asynchronously; the setup callback receives
                    // the verification script URLs, vendor keys and parameters to build the
                    // session configuration and context.
                    AdUtils.getAssetAsync(this, "cr_omsdk-v1_5_2.js", VideoLogNewlineAppender(this), VideoOmidSessionSetup(this, jsRes, vendors,
                        verifParams, videoUrl))
                }
            } catch (e: Throwable) {
                // The failure is logged and the configuration and context are cleared, so
                // scheduleOmidInit later skips session creation and the OMID calls become no-ops.
                logBuffer += "\nTS = ${System.currentTimeMillis() - startTime}" + " OMID setup failed - " + e.message + "\n" + e.stackTrace.joinToString("\n") + " "
                adSessionConfiguration = null
                adSessionContext = null
            }
        } catch (e: Throwable) {
            AdEventHolder.listener?.onError(900, "${e.message}\n${e.stackTrace.joinToString("\n")}")
            finish()
        }
    }

    // ── WebView Interface ────────────────────────────────────────────────────────
    @JavascriptInterface
    fun trackStart(dur: Double, pWidth: String, pHeight: String, videoMuted: Boolean) {
        // Only the first call starts the countdown, fires onInit and schedules OMID init; later
        // calls still re-report onVideoReady, reset videoStartTime and re-read the volume.
        try {
            try {
                if (!trackStartCalled.get()) {
                    startSkipCountdown()

                    AdEventHolder.listener?.onInit()
                    trackStartCalled.set(true)

                    // Push the player config and create the OMID session on the main thread
                    scheduleOmidInit()
                }
                // CSS display value handed to the listener so the page can show or hide its own
                // privacy icon.
                val privacyIconDisplay = if (privacyUrl.isNotEmpty()) "block" else "none"
                AdEventHolder.listener?.onVideoReady(pWidth, pHeight, privacyIconDisplay, videoMuted)
                videoStarted.set(true)
                videoStartTime = System.currentTimeMillis()
                AdEventHolder.listener?.onLog("Rendering Video Through RTB. Time to reach onPageFinish is ${pageFinishTime - startTime} and time to start Video after" + "OnPageFinish is ${videoStartTime - pageFinishTime}")

                // Use system-measured volume
                muted.set(videoMuted)
                // Reads the music stream: for example, volume 10 with maximum 15 gives about
                // 0.667; a muted video reports 0.
                volume = if (!muted.get()) {
                    val am = getSystemService(AUDIO_SERVICE) as AudioManager
                    am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
                } else {
                    0f
                }

                // Start OMID media events on the main thread
                ThreadManager.runOnMainThread { try {
                    // No start event is sent while mediaEvents is null, that is, when no OMID
                    // session was created.
                    mediaEvents?.start(dur.toFloat(), volume)
                } catch (_: Throwable) {} }

                // Reveal controls on main thread now that video is playing
                ThreadManager.runOnMainThread {
                    try {
                        // Show the mute/unmute toggle matching the current mute state
                        setMuteButtonsVisible(muted.get())
                        // CTA only when a click URL is configured
                        if (clickUrl.isNotEmpty()) {
                            ctaButton?.visibility = View.VISIBLE
                        }
                        // Privacy icon only when a privacy URL is configured
                        if (privacyUrl.isNotEmpty()) {
                            privacyButton?.visibility = View.VISIBLE
                        }
                    } catch (_: Throwable) {}
                }

            } catch (_: Throwable) {
            } // MUST NOT PROPAGATE TO JS
            try {
                ThreadManager.runOnMainThread {
                    try {
                        // Each trackStart call starts a new ViewabilityTracker on the WebView with
                        // a 2000 ms interval.
                        webView?.let { wv -> ViewabilityTracker(wv, ViewabilityCallback(), 2000L).also { it.start() } }
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}

        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun trackImpression() {
        try {

            AdEventHolder.listener?.onAdImpression()
            // The impression goes to the listener right away; the OMID impression is posted to the
            // main thread and sent only if a session exists.
            ThreadManager.runOnMainThread { try { adEvents?.impressionOccurred() } catch (_: Throwable) {} }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun trackJsIssues(msg: String) {
        try {
            // JavaScript-side problems are only recorded here; they surface later through the
            // timeout error or a closeAd message.
            logBuffer += "\nTS = ${System.currentTimeMillis() - startTime}" + " Js Info Received - Issue is $msg "
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun trackVideoProgress(dur: Int) {
        try {

            // The volume is recomputed on every progress tick so that hardware volume-key changes
            // reach OMID even though the page never reports them.
            AdEventHolder.listener?.onProgress(dur)
            // Detect any system volume change and notify OMID
            val newVolume = if (!muted.get()) {
                val am = getSystemService(AUDIO_SERVICE) as AudioManager
                am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            } else {
                0f
            }
            // Exact float comparison: a volumeChange is sent only when the fraction actually
            // differs from the last reported value.
            if (volume != newVolume) {
                volume = newVolume
                ThreadManager.runOnMainThread { try { mediaEvents?.volumeChange(volume) } catch (_: Throwable) {} }
            }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun trackFirstQuartile() {
        try {

            AdEventHolder.listener?.onFirstQuartile()
            ThreadManager.runOnMainThread { try { mediaEvents?.firstQuartile() } catch (_: Throwable) {} }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun trackMidPoint() {
        try {

            AdEventHolder.listener?.onMidpoint()
            ThreadManager.runOnMainThread { try { mediaEvents?.midpoint() } catch (_: Throwable) {} }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        try {

            AdEventHolder.listener?.onThirdQuartile()
            ThreadManager.runOnMainThread { try { mediaEvents?.thirdQuartile() } catch (_: Throwable) {} }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun trackCompleteVideo() {
        try {

            // Marking completion blocks later mute and unmute calls, lets back close the ad and
            // stops pause/resume from reporting playback events.
            videoCompleted.set(true)
            AdEventHolder.listener?.onVideoComplete()
            ThreadManager.runOnMainThread { try { mediaEvents?.complete() } catch (_: Throwable) {} }
            // If the countdown has not finished yet, completion shows the skip button immediately
            // so the user can continue to the end cards.
            ThreadManager.runOnMainThread { try { if (!skipEnabled.get()) showSkipButton() } catch (_: Throwable) {} }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun handleClickVideo(posX: Int, posY: Int) {
        try {
            // Taps before the video has started are ignored.
            if (!videoStarted.get()) return
            if (clickUrl.isNotEmpty()) {

                // During the video, endCardIndex is still -1, so the listener can tell a video
                // click from an end-card click.
                AdEventHolder.listener?.onClick(endCardIndex,posX, posY)
                openExternalUrl(clickUrl)

                ThreadManager.runOnMainThread { try { mediaEvents?.adUserInteraction(InteractionType.CLICK) } catch (_: Throwable) {} }
            }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            // Allowed once the video has started or when exposure tracking has been enabled.
            if (!videoStarted.get() && !exposureEnabled.get()) return
            if (privacyUrl.isNotEmpty()) {
                AdEventHolder.listener?.onPrivacyClick()
                openExternalUrl(privacyUrl)
            }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun muteAudio() {
        try {
            // Mute requests after completion are dropped, so no listener or OMID volume event
            // follows the end of the video.
            if (videoCompleted.get()) return

            AdEventHolder.listener?.onMute()
            muted.set(true)
            volume = 0f
            ThreadManager.runOnMainThread { try { mediaEvents?.volumeChange(volume) } catch (_: Throwable) {} }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun unMuteAudio() {
        try {
            if (videoCompleted.get()) return

            AdEventHolder.listener?.onUnmute()
            muted.set(false)
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            // Unmuting reports the current music-stream level rather than full volume.
            volume = am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            ThreadManager.runOnMainThread { try { mediaEvents?.volumeChange(volume) } catch (_: Throwable) {} }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    /** Called by the end-card page to report the current card index. */
    @JavascriptInterface
    fun onEndCardChanged(index: Int) {
        try {
            // Stored so later clicks and the pause/resume branches refer to the card the page is
            // now showing.
            endCardIndex = index

            AdEventHolder.listener?.onEndCardChanged(endCardIndex)
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun handleClickSkip() {
        try {
            // Set first, so the next skip-button tap advances end cards instead of calling this
            // method again, and back becomes able to close the ad.
            skipClicked.set(true)

            AdEventHolder.listener?.onSkipClick()
            // A skip counts as an OMID skip only while the video is unfinished; after completion
            // it just moves on to the end cards.
            if (!videoCompleted.get()) {
                try {

                    AdEventHolder.listener?.onSkipConfirmed()
                    ThreadManager.runOnMainThread { try { mediaEvents?.skipped() } catch (_: Throwable) {} }

                } catch (_: Throwable) {
                } // MUST NOT PROPAGATE TO JS
            }
            // Either loads the end cards or, when none are available or there is no network,
            // closes the ad.
            loadEndCard()
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    @JavascriptInterface
    fun closeAd(msg: String) {
        try {

            // A non-empty message is sent with logBuffer and the elapsed time attached; an empty
            // message produces an empty close reason.
            AdEventHolder.listener?.onClose(if (msg != "") "Info Logs Are $logBuffer TS = ${System.currentTimeMillis() - startTime}  Issue while rendering through IMA is $msg" else "")
            finish()
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    /** Called by end-card HTML when the user taps the card; opens the given click URL. */
    @JavascriptInterface
    fun handleClickEndCard(posX: Int, posY: Int, clickUrl: String) {
        try {
            // Taps with an empty click URL are ignored.
            if (clickUrl != "") {
                AdEventHolder.listener?.onClick(endCardIndex,posX, posY)
                openExternalUrl(clickUrl)
                mraidBridge?.handleCommand("open")
                ThreadManager.runOnMainThread { try { mediaEvents?.adUserInteraction(InteractionType.CLICK) } catch (_: Throwable) {} }
            }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    /** MRAID bridge — end-card JS calls android.sss(action). */
    @JavascriptInterface
    fun sss(message: String) {
        try {
            // Messages look like action?query and are split only at the first "?"; for example,
            // "open?url=a%26b" yields the action open and a decoded target of a&b.
            val parts = message.split("?", limit = 2)
            when (val action = parts.firstOrNull().orEmpty()) {
                "startExposure" ->
                    ThreadManager.runOnMainThread { setExposureTracking(true) }

                "stopExposure" ->
                    ThreadManager.runOnMainThread { setExposureTracking(false) }

                "open" -> {
                    // When the url= parameter is missing, substringAfter returns an empty string,
                    // and nothing is opened.
                    val target = if (parts.size > 1) Uri.decode(parts[1].substringAfter("url=", "")) else ""
                    if (target.isNotEmpty()) ThreadManager.runOnMainThread {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                            // Reported with index -1 and 0,0 because this path carries no card
                            // index or tap coordinates.
                            AdEventHolder.listener?.onClick(-1,0, 0)
                        } catch (_: Throwable) {}
                    }
                }
                "close", "unload" -> ThreadManager.runOnMainThread { try {
                    // If the listener throws, the catch still calls finish so the activity closes
                    // either way.
                    AdEventHolder.listener?.onClose("")
                    finish()
                } catch (_: Throwable) { finish() } }

                "setOrientationProperties" -> {
                    // Orientation properties are parsed but not applied
                    val command = if (parts.size > 1) parts[1] else ""
                    val forceOrientation = Uri.decode(command.substringAfter("forceOrientation=", "").substringBefore("&"))
                    val allowOrientationChangeStr = command.substringAfter("allowOrientationChange=", "").substringBefore("&")
                    val allowOrientationChange = (allowOrientationChangeStr == "true")
                }

                else -> logBuffer+="\n TS = ${System.currentTimeMillis() - startTime}" + " MRAID sss unhandled: $message"
            }
        } catch (_: Throwable) {
        } // MUST NOT PROPAGATE TO JS
    }

    // ── Back + Lifecycle ─────────────────────────────────────────────────────────
    override fun onBackPressed() {
        // Back is swallowed until the video has completed or been skipped; super is never called,
        // so it cannot dismiss the ad early.
        if (videoCompleted.get() || skipClicked.get()) {
            AdEventHolder.listener?.onClose("")
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            super.onWindowFocusChanged(hasFocus)
            // Loss of focus is handled as a pause and regaining it as a resume; the paused flag
            // stops either one from being applied twice.
            if (!hasFocus) { if (!paused.get()) onPause() } else { if (paused.get()) onResume() }
            hideSystemBars()
        } catch (_: Throwable) {}
    }

    override fun onPause() {
        try {
            super.onPause()
            webView?.onPause()
            paused.set(true)
            // During playback, a pause reports to the listener, halts the countdown and pauses
            // OMID; during end cards, it halts the countdown and tells the page it is hidden.
            // Before playback starts, only the WebView is paused.
            when {
                videoStarted.get() && !videoCompleted.get() -> {
                    AdEventHolder.listener?.onAdPaused()
                    cancelSkipTimer()
                    ThreadManager.runOnMainThread { try { mediaEvents?.pause() } catch (_: Throwable) {} }
                }

                endCardIndex >= 0 -> {
                    cancelSkipTimer()
                    mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=false")
                }
            }
        } catch (_: Throwable) {}
    }

    override fun onResume() {
        try {
            super.onResume()
            webView?.onResume()
            paused.set(false)
            when {
                videoStarted.get() && !videoCompleted.get() -> {
                    AdEventHolder.listener?.onResumed()
                    // The countdown restarts from the current skipOffset; if that is zero or less,
                    // the skip button appears immediately.
                    startSkipCountdown()
                    ThreadManager.runOnMainThread { try { mediaEvents?.resume() } catch (_: Throwable) {} }
                }

                endCardIndex >= 0 -> {
                    // On end cards, the countdown resumes only if the skip button is not already
                    // enabled.
                    if (!skipEnabled.get()) startSkipCountdown()
                    mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")
                }
            }
        } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        try {
            // Pending countdown and exposure runnables are removed first so they do not run
            // against a destroyed WebView.
            cancelSkipTimer()
            // Cancel any pending exposure runnable
            try { ThreadManager.mainHandler.removeCallbacks(exposureTask) } catch (_: Throwable) {}

            // Finishing the OMID session is posted to the main thread; the reference is cleared so
            // it is not finished twice.
            ThreadManager.runOnMainThread {
                try {
                    adSession?.finish()
                    adSession = null
                } catch (_: Throwable) {}
            }


            try {
                // Detach and tear down the WebView
                (webView?.parent as? ViewGroup)?.removeView(webView)
                webView?.stopLoading()
                webView?.onPause()
                webView?.clearHistory()
                webView?.clearCache(true)
                webView?.removeAllViews()
                webView?.destroy()
                // Clear local asset paths
                localVideoUrl = ""
                localIconUrl  = ""
                super.onDestroy()
            } catch (_: Throwable) {}
        } catch (_: Throwable) {}
    }

    private fun bindClickListeners() {
        // Mute mutes the page's videoElement through JavaScript, swaps the toggle to the unmute
        // icon, then records the state and notifies OMID through muteAudio.
        muteButton?.setOnClickListener {
            // Mute the HTML5 video element via JS
            val js = """
        javascript:(function(){
            try {
                var v = document.getElementById('videoElement');
                if (v) { v.muted = true; }
            } catch (e) {}
        })();
        """.trimIndent()
            webView?.evaluateJavascript(js, null)

            setMuteButtonsVisible(true)
            muteAudio()   // audio state + OMID volumeChange
        }
        // Unmute mirrors the mute path: it unmutes the element, shows the mute icon, and reports
        // the current stream volume through unMuteAudio.
        unmuteButton?.setOnClickListener {
            // Unmute the HTML5 video element via JS
            val js = """
        javascript:(function(){
            try {
                var v = document.getElementById('videoElement');
                if (v) { v.muted = false; }
            } catch (e) {}
        })();
        """.trimIndent()
            webView?.evaluateJavascript(js, null)

            setMuteButtonsVisible(false)
            unMuteAudio() // audio state + OMID volumeChange
        }
        skipButton?.setOnClickListener {
            // Taps are ignored while a countdown is running.
            if (skipEnabled.get()) {
                // The first tap, during the video, goes through handleClickSkip; once skipClicked
                // is set, each tap advances to the next end card.
                if (skipClicked.get()) {
                    // Navigate to the next card inline
                    try {
                        // With endCardCount 3: from index 0, next is 1 and that card is rendered;
                        // from index 2, next is 3, which fails the check, so the ad closes.
                        val next = endCardIndex + 1
                        if (next < endCardCount) {
                            endCardIndex = next
                            webView?.evaluateJavascript("javascript:renderEndCard($next)", null)
                            AdEventHolder.listener?.onEndCardChanged(endCardIndex)
                            // With skipTimers [5, 3], card 1 waits 3 seconds and card 2 uses the
                            // last entry, 3; with an empty list, every card waits 5.
                            skipOffset = when {
                                skipTimers.isEmpty() -> 5
                                next < skipTimers.size -> skipTimers[next]
                                else -> skipTimers.last()
                            }
                            // Disabled again so that each card needs its own countdown before the
                            // next tap is accepted.
                            skipEnabled.set(false)
                            startSkipCountdown()
                        } else {
                            closeAd("")
                        }
                    } catch (_: Throwable) {}
                } else {
                    handleClickSkip()
                }
            }
        }
        ctaButton?.setOnClickListener {
            // The CTA behaves like a video tap at coordinates 0,0, so it is ignored before the
            // video starts and does nothing without a click URL.
            handleClickVideo(0, 0)
        }
        privacyButton?.setOnClickListener { handleClickPrivacyIcon() }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────
    private fun setMuteButtonsVisible(isMuted: Boolean) {
        // Exactly one of the two buttons is visible: when muted, the unmute button shows.
        muteButton?.visibility = if (isMuted) View.GONE else View.VISIBLE
        unmuteButton?.visibility = if (isMuted) View.VISIBLE else View.GONE
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        try {
            // API 30 and above hides the bars through WindowInsetsController; older versions use
            // the deprecated immersive-sticky flags. In both cases a swipe shows the bars only
            // briefly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                        )
            }
        } catch (_: Throwable) {}
    }

    private fun loadIconAsync() {
        // Without an icon URL nothing is loaded, and the privacy button keeps its layout image.
        if (iconStaticUrl.isEmpty()) return
        ThreadManager.runBackgroundTask {
            try {
                val bitmap: Bitmap? = if (localIconUrl.isNotEmpty()) {
                    BitmapFactory.decodeFile(localIconUrl.removePrefix("file://"))
                } else {
                    // Network fallback (normal ad icon URL)
                    var connection: HttpURLConnection? = null
                    try {
                        connection = URL(iconStaticUrl).openConnection() as HttpURLConnection
                        // Connect and read each time out after 15 seconds; any failure disconnects
                        // and yields null, leaving the icon unchanged.
                        connection.connectTimeout = 15000
                        connection.readTimeout = 15000
                        connection.connect()
                        // use closes the stream; decodeStream returns null for undecodable data,
                        // and that also leaves the button unchanged.
                        val result = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                        connection.disconnect()
                        result
                    } catch (e: Throwable) {
                        connection?.disconnect()
                        null
                    }
                }
                bitmap?.let {
                    // The decode runs on a background task, but the view update is posted back to
                    // the main thread.
                    ThreadManager.runOnMainThread { try { privacyButton?.setImageBitmap(it) } catch (_: Throwable) {} }
                }
            } catch (_: Throwable) {}
        }
    }

    private fun cancelSkipTimer() {
        // Removing the pending runnable freezes the countdown; clearing the reference lets the
        // next start post a fresh task.
        try { skipCountdownTask?.let { ThreadManager.mainHandler.removeCallbacks(it) }; skipCountdownTask = null } catch (_: Throwable) {}
    }

    internal fun startSkipCountdown() {
        // Cancelling first keeps at most one countdown task pending, even when onResume and
        // trackStart both start the countdown.
        cancelSkipTimer()
        if (skipOffset <= 0) { showSkipButton(); return }
        skipCountdownView?.visibility = View.VISIBLE
        skipButton?.visibility = View.GONE
        skipCountdownView?.text = skipOffset.toString()
        skipCountdownTask = SkipCountdownTask(this).also {
            // The first tick runs one second after the current skipOffset is displayed.
            ThreadManager.mainHandler.postDelayed(it, 1000)
        }
    }

    internal fun showSkipButton() {
        try {
            // Safe to call repeatedly: it only sets the flag and swaps the countdown text for the
            // button.
            skipEnabled.set(true)
            skipCountdownView?.visibility = View.GONE
            skipButton?.visibility = View.VISIBLE
        } catch (_: Throwable) {}
    }

    private fun loadEndCard() {
        try {
            // End cards load only when AdEventHolder.endCardsJson is non-empty and the network is
            // up; otherwise, and on any exception, the ad closes with an empty reason.
            networkAvailable.set(AdContextHelper.isNetworkAvailable(this))
            if(AdEventHolder.endCardsJson != "" && networkAvailable.get()){
                // The bridge wraps the same WebView, and the loader callback replaces the player
                // page with the end-card HTML.
                mraidBridge = webView?.let { MraidCommandHandler(it) }
                AdUtils.getAssetAsync(this, "video_fs_ec_native.html", VideoTimingLogger(this), VideoWebViewLoader(this))
            } else {
                AdEventHolder.listener?.onClose("")
                finish()
            }
        } catch (_: Throwable) {
            AdEventHolder.listener?.onClose("")
            finish()
        }
    }



    private fun parseSkipTimers() {
        try {
            // For example, {"skip":{"timer":[5,3]}} yields [5, 3], and non-integer entries become
            // 5. A missing skip or timer key leaves the list empty, and invalid JSON is only
            // logged.
            val json = JSONObject(AdEventHolder.config)
            val skipConfig = json.optJSONObject("skip")
            val timerArray = skipConfig?.optJSONArray("timer") ?: return
            skipTimers = List(timerArray.length()) { timerArray.optInt(it, 5) }
        } catch (e: Throwable) {
            AdEventHolder.listener?.onLog("parseEndCardSkipTimers error: ${e.message}")
        }
    }

    // ── WebView setup / styling ──────────────────────────────────────────────────
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(videoUrl: String, videoType: String) {
        try {
            val ws = webView?.settings
            webView?.run {
                // Hardware acceleration
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // Exposes this activity to the page as window.android; only the methods marked
                // @JavascriptInterface are callable from JavaScript.
                addJavascriptInterface(this@ShowFullScreenVideo, "android")
                ws?.setCacheMode(WebSettings.LOAD_DEFAULT)
                // Autoplay without a user gesture is enabled so the page can start the video on
                // load.
                ws?.javaScriptEnabled = true; ws?.mediaPlaybackRequiresUserGesture = false
                ws?.setSupportZoom(false); ws?.builtInZoomControls = false; ws?.displayZoomControls = false
                ws?.domStorageEnabled = true; ws?.loadsImagesAutomatically = true; ws?.setSupportMultipleWindows(false); ws?.loadWithOverviewMode = true; ws?.useWideViewPort = true; ws?.javaScriptCanOpenWindowsAutomatically = true; ws?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; ws?.allowFileAccess = true; ws?.allowContentAccess = true; webChromeClient = ShowVideoChromeClient(this@ShowFullScreenVideo); webViewClient = VideoWebViewClient(this@ShowFullScreenVideo) }
            // Unsupported MIME types report error 200 and close the activity; the return skips
            // loading any page.
            try {
                // Pick the player page for the video MIME type
                val htmlFile = when (videoType) {
                    "video/3gpp", "video/webm", "video/x-quicktime", "video/mp4" -> "video_fs.html"
                    "application/x-mpegURL", "application/x-mpegurl" -> "video_fs_hls.html"
                    "application/dash+xml" -> "video_fs_dash.html"
                    else -> { AdEventHolder.listener?.onError(200, "Invalid Ad Format Error for format: $videoType"); finish(); return }
                }
                networkAvailable.set(AdContextHelper.isNetworkAvailable(this))
                // The asset is read asynchronously, and the loader callback receives the HTML
                // together with the video URL and type to start playback.
                AdUtils.getAssetAsync(this, htmlFile, VideoLogAppender(this), VideoHtmlLoader(htmlFile, this, videoType, videoUrl))
            } catch (e: Throwable) {
                AdEventHolder.listener?.onError(900, "${e.message}\n${e.stackTrace.joinToString("\n")}")
                finish()
            }
        } catch (_: Throwable) {}
    }

    private fun applyStyling() {
        try {
            // Each section (cta, mute, skip) is optional; a missing section leaves that control
            // with its layout defaults.
            val json = JSONObject(AdEventHolder.config)
            val closeBtnH = AdEventHolder.closeButtonHorizontalAlign
            val closeBtnV = AdEventHolder.closeButtonVerticalAlign
            // The corner positions for skip, mute and CTA are all derived from the close-button
            // alignment settings.
            val (skipPos, mutePos, ctaPos) = ViewLayoutHelper.getCornerPositions(closeBtnH, closeBtnV)
            val ctaCfg = json.optJSONObject("cta")
            if (ctaCfg != null) {
                val ctaBg = ViewLayoutHelper.parseColorOrDefault(Color.parseColor("#ff9933"), ctaCfg.optString("background_color"))
                val ctaFg = ViewLayoutHelper.parseColorOrDefault(Color.BLACK, ctaCfg.optString("foreground_color"))
                val currentText = ctaButton?.text?.toString() ?: "Learn More"
                val ctaText = ctaCfg.optString("text", currentText)
                // Config values are in dp and are scaled by density; for example, padding 10 at
                // density 3 becomes 30 px.
                val ctaOffset = (ctaCfg.optInt("padding", 10) * density).toInt()

                ctaButton?.text = ctaText
                ctaButton?.setTextColor(ctaFg)
                ctaButton?.background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = (6 * density).toInt().toFloat(); setColor(ctaBg) }
                ctaButton?.setPadding((14 * density).toInt(), (6 * density).toInt(), (14 * density).toInt(), (6 * density).toInt())
                ViewLayoutHelper.positionView(ctaButton, ctaPos.first, ctaPos.second, null, null, ctaOffset)
            }

            val muteCfg = json.optJSONObject("mute")
            if (muteCfg != null) {
                val muteBg = ViewLayoutHelper.parseColorOrDefault(Color.BLACK, muteCfg.optString("background_color"))
                val muteFg = ViewLayoutHelper.parseColorOrDefault(Color.parseColor("#ff9933"), muteCfg.optString("foreground_color"))
                val muteSize = (muteCfg.optInt("control_size", 25) * density).toInt()
                val muteOffset = (muteCfg.optInt("padding", 10) * density).toInt()
                listOf(muteButton, unmuteButton).forEach { btn ->
                    btn?.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(muteBg) }
                    btn?.setColorFilter(muteFg)
                    btn?.setPadding((4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt())
                    ViewLayoutHelper.positionView(btn, mutePos.first, mutePos.second, muteSize, muteSize, muteOffset) }
                // The flag is read as a string, so only "true" (or a JSON true, which optString
                // renders as "true") starts muted; anything else starts unmuted.
                muted.set(muteCfg.optString("mute", "false").toBoolean())

                setMuteButtonsVisible(muted.get())  // show the state matching the config
            }

            val skipCfg = json.optJSONObject("skip")
            if (skipCfg != null) {
                val skipBg = ViewLayoutHelper.parseColorOrDefault(Color.parseColor("#ff9933"), skipCfg.optString("background_color"))
                val skipFg = ViewLayoutHelper.parseColorOrDefault(Color.BLACK, skipCfg.optString("foreground_color"))
                val skipSize = (skipCfg.optInt("control_size", 25) * density).toInt()
                val skipPadding = (skipCfg.optInt("padding", 15) * density).toInt()
                val skipFont = skipCfg.optInt("font_size", 15)
                val skipBorder = (skipCfg.optInt("border_size", 0) * density).toInt()
                // border_size acts only as a switch: any positive value draws a 1 dp stroke in the
                // foreground color.
                val strokeWidth = if (skipBorder > 0) (1 * density).toInt() else 0
                skipButton?.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(skipBg); if (strokeWidth > 0) setStroke(strokeWidth, skipFg) }
                skipButton?.setColorFilter(skipFg)
                skipButton?.setPadding((4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt())
                ViewLayoutHelper.positionView(skipButton, skipPos.first, skipPos.second, skipSize, skipSize, skipPadding)
                skipCountdownView?.setTextColor(skipFg)
                skipCountdownView?.setBackgroundColor(skipBg)
                // TextView.textSize interprets the value in sp.
                skipCountdownView?.textSize = skipFont.toFloat()  // font size in sp
                ViewLayoutHelper.positionView(skipCountdownView, skipPos.first, skipPos.second, null, null, skipPadding)
            }
            // The privacy icon takes the close button's alignment and its width and height scaled
            // by density.
            ViewLayoutHelper.positionIcon(privacyButton, AdEventHolder.closeButtonHorizontalAlign, AdEventHolder.closeButtonVerticalAlign,
                (AdEventHolder.closeButtonWidth * density).toInt(), (AdEventHolder.closeButtonHeight * density).toInt())
        } catch (e: Throwable) { AdEventHolder.listener?.onLog("applyFsStyling error: ${e.message}") }
    }

    private fun openExternalUrl(url: String) {
        // Setting paused before leaving means that when the browser returns focus,
        // onWindowFocusChanged sees paused and calls onResume.
        try { paused.set(true); startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))) } catch (_: Throwable) {}
    }

    /**
     * Converts pixels to dp; for example, 1080 px at density 2.75 becomes 392. A non-positive
     * density returns the input unchanged.
     */
    private fun Int.toDp(): Int = try { val d = resources.displayMetrics.density; if (d > 0f) (this / d).toInt() else this } catch (_: Throwable) { this }

    private fun setExposureTracking(enabled: Boolean) {
        try {
            exposureActive = enabled
            // Stopping, or starting while paused, only cancels the pending task; a real start also
            // resets the percentage so the first report is always sent.
            if (!enabled || paused.get()) { ThreadManager.mainHandler.removeCallbacks(exposureTask); return }
            if (exposureActive) {
                ThreadManager.mainHandler.removeCallbacks(exposureTask)
                exposedPercentage = -1
                ThreadManager.mainHandler.post(exposureTask)
            }
        } catch (_: Throwable) {}
    }

    /** Reports the WebView size, max size and screen position to the MRAID bridge (in dp). */
    internal fun sendSizeAndPosition() {
        try {
            // Falls back to the screen size when there is no WebView; size and max size are
            // reported as the same values.
            val width = (webView?.width ?: resources.displayMetrics.widthPixels).toDp()
            val height = (webView?.height ?: resources.displayMetrics.heightPixels).toDp()
            mraidBridge?.handleCommand("fireMraidSizeChangeEvent?width=$width&height=$height")
            mraidBridge?.handleCommand("fireMraidMaxSizeChangeEvent?width=$width&height=$height")
            val location = IntArray(2)
            webView?.getLocationOnScreen(location)
            val x = location[0].toDp()
            val y = location[1].toDp()
            mraidBridge?.handleCommand("fireMraidPositionChangeEvent?x=$x&y=$y&width=$width&height=$height")
        } catch (_: Throwable) {}
    }

    internal fun sendExposure() {
        try {
            val view = webView ?: return
            if (!exposureEnabled.get()) return
            val visibleRect = Rect()
            // Counted as visible only if the view is on screen, has a non-zero size, is VISIBLE
            // and the activity is not paused.
            val isVisible = view.getGlobalVisibleRect(visibleRect) && view.width > 0 && view.height > 0 && !paused.get() && view.visibility == View.VISIBLE
            // Long arithmetic avoids overflow; for example, a 1080×1920 view with 1080×960 on
            // screen gives 50.
            val percentage = if (isVisible) ((visibleRect.width().toLong() * visibleRect.height() * 100L) / (view.width.toLong() * view.height)).toInt().coerceIn(0, 100) else 0
            val newRect = if (isVisible) visibleRect else Rect(0, 0, 0, 0)
            // An event goes to the bridge only when the percentage changes, so repeated ticks at
            // the same value stay silent.
            if (percentage != exposedPercentage) {
                exposedPercentage = percentage
                mraidBridge?.handleCommand("fireMraidExposureChangeEvent?exposedPercentage=$percentage&x=${newRect.left.toDp()}&y=${newRect.top.toDp()}&width=${newRect.width().toDp()}&height=${newRect.height().toDp()}")
            }
        } catch (_: Throwable) {}
    }

    internal fun scheduleOmidInit() {
        ThreadManager.runOnMainThread {
            try {
                // The config is passed as a quoted JavaScript string literal and parsed in the
                // page, so quotes in the JSON cannot break the expression.
                val js = "javascript:window.setPlayerConfig(JSON.parse(" + JSONObject.quote(AdEventHolder.config) + "))"
                webView?.evaluateJavascript(js, null)
                if (partner != null) {
                    val context = adSessionContext
                    if (context != null) {
                        if (adSession != null) {
                            adSession = null
                        }
                        // A session is created only when both the partner and the context exist;
                        // the WebView is registered before start so it can be measured.
                        adSession = AdSession.createAdSession(adSessionConfiguration, context)
                        adSession?.registerAdView(webView)
                        adEvents = AdEvents.createAdEvents(adSession)
                        mediaEvents = MediaEvents.createMediaEvents(adSession)
                        adSession?.start()
                        // Declares the media skippable after skipOffsetDefault seconds, not
                        // autoplay, in the standalone position.
                        val vastProps = VastProperties.createVastPropertiesForSkippableMedia(skipOffsetDefault.toFloat(), false, Position.STANDALONE)
                        adEvents?.loaded(vastProps)
                    }
                }
            } catch (_: Throwable) {}
        }
    }
}
