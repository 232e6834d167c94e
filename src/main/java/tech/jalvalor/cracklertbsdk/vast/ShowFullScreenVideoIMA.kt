/*
 * Hosts a full-screen video ad in a WebView that loads the bundled page video_ima.html and is
 * driven from that page's JavaScript. The page calls back through the @JavascriptInterface
 * methods, exposed as window.android. Those methods set atomic flags (adStarted, videoCompleted,
 * skipClicked, oneSecondPlayed, impressionTracked) and forward events to AdEventHolder.listener.
 * Lifecycle callbacks read the same flags to decide whether to report pause or resume and whether
 * to call window.pauseCreative() or window.resumeCreative() in the page. A delayed check scheduled
 * in onCreate closes the activity with error 402 if the page has not reported one second of
 * playback by AdUtils.renderTimeoutMs.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.core.domain.extension.AdContextHelper
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker

class ShowFullScreenVideoIMA : AppCompatActivity() {

    /**
     * The flags are atomic because the page's bridge calls arrive on a WebView background thread,
     * while lifecycle callbacks run on the main thread.
     */
    val paused = AtomicBoolean(false)
    val adStarted = AtomicBoolean(false)
    val videoCompleted = AtomicBoolean(false)
    val skipClicked = AtomicBoolean(false)
    val initialized = AtomicBoolean(false)
    val pageFinished = AtomicBoolean(false)
    /**
     * Filled from the "iconClickUrl" intent extra in onCreate; an empty value is replaced there by
     * a fixed address ending in AdUtils.ttIdParam.
     */
    var iconClickUrl = ""
    val impressionTracked = AtomicBoolean(false)
    var renderStartTime = 0L
    val oneSecondPlayed = AtomicBoolean(false)

    /**
     * Grows with each trackJsIssues call and is included in the 402 timeout report and in
     * non-empty closeAd messages.
     */
    @Volatile
    var infoLogs = ""

    var webView: WebView? = null
    /**
     * Set first thing in onCreate; every "TS =" value in the logs is milliseconds elapsed since
     * this point.
     */
    var startTime = 0L

    val videoClickIndex = -1

    val assetBaseUrl = "file:///android_asset/"

    /**
     * On API 30+ this hides status and navigation bars through WindowInsetsController, and a swipe
     * shows them only transiently; older versions use the deprecated systemUiVisibility flags. It
     * is called again on every focus change because the bars can come back when focus returns.
     */
    fun hideSystemBars() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
            }
        } catch (ignored: Throwable) {
        }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    @SuppressLint("SourceLockedOrientationActivity", "JavascriptInterface", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            startTime = System.currentTimeMillis()

            // Start timeout handler
            ThreadManager.runOnMainThreadWithDelayed(
                Runnable {
                    // Runs once after AdUtils.renderTimeoutMs. If trackOneSecondPlayed has not
                    // fired and the activity is not already finishing, it reports code 402 with
                    // timing, the pageFinished flag and infoLogs, then closes.
                    if (!oneSecondPlayed.get() && !isFinishing) {
                        AdEventHolder.listener?.reportError(
                            402,
                            "SLOW_ACTIVITY_RENDER_ERR_IMA process Time is ${renderStartTime - startTime} and OnPageFinished Is ${pageFinished.get()}and info logs are \n$infoLogs "
                        )
                        finish()
                    }
                },
                AdUtils.renderTimeoutMs.get()
            )

            // Orientation Handling
            val intentOrientation = intent.getIntExtra("ORIENTATION", Configuration.ORIENTATION_UNDEFINED)
            // The extra holds a Configuration.ORIENTATION_* value. Landscape maps to sensor
            // landscape so either landscape side works; portrait, undefined or any other value
            // locks portrait.
            this.requestedOrientation = when (intentOrientation) {
                Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            val redirectUrl = intent.getStringExtra("clickUrl")
            val staticResourceUrl = intent.getStringExtra("iconStaticResourceUrl")
            iconClickUrl = intent.getStringExtra("iconClickUrl") ?: ""
            val staticLocalResourceUrl = intent.getStringExtra("localIconUrl")


            // The layout must contain a WebView with id webView, and the field is assigned before
            // configureWebView, which reads it.
            setContentView(R.layout.activity_ad)
            // Get the WebView from the layout
            webView = findViewById(R.id.webView)
            configureWebView()
            hideSystemBars()



            if (iconClickUrl.isEmpty()) {
                iconClickUrl = "https://sdk-vendor.example/ad-opt-out/" + AdUtils.ttIdParam
            }
        } catch (throwable: Throwable) {
            // Any setup failure reports code 900 with the message and full stack trace, then
            // closes the activity.
            val stackTrace = throwable.stackTrace.joinToString("\n") { it.toString() }
            AdEventHolder.listener?.reportError(900, "${throwable.message}\n$stackTrace")
            finish()
        }
    }


    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled", "ClickableViewAccessibility")
    fun configureWebView() {
        try {
            // Every call below uses ?. so a missing WebView skips configuration instead of
            // throwing.
            val webSettings: WebSettings? = webView?.settings
            // Configure other settings
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Only methods of this activity annotated @JavascriptInterface are callable from the
            // page as window.android.
            webView?.addJavascriptInterface(this, "android")
            webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
            webSettings?.javaScriptEnabled = true
            // Lets the page start video playback without a user tap, so the ad can begin on its
            // own.
            webSettings?.mediaPlaybackRequiresUserGesture = false
            webSettings?.setSupportZoom(false);
            webSettings?.builtInZoomControls = false;
            webSettings?.displayZoomControls = false;
            webSettings?.domStorageEnabled = true;
            webSettings?.loadsImagesAutomatically = true;
            webSettings?.setSupportMultipleWindows(false);
            webSettings?.loadWithOverviewMode = true;
            webSettings?.useWideViewPort = true;
            webSettings?.javaScriptCanOpenWindowsAutomatically = true
            // Blocks http resources from loading inside an https page.
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webSettings?.allowFileAccess = true
            webSettings?.allowContentAccess = true
            webView?.webChromeClient = ShowVideoChromeClient(this)
            webView?.webViewClient = ImaWebViewClient(this)
            try {
                // The HTML is requested asynchronously with two callback objects built around this
                // activity. A failure here reports code 900 prefixed with "IMA" and closes.
                initialized.set(AdContextHelper.isAdContextReady(this))
                AdUtils.getAssetAsync(this, "video_ima.html", ImaLogAppender(this), ImaHtmlLoader(this))
            } catch (throwable: Throwable) {
                val stackTrace = throwable.stackTrace.joinToString("\n") { it.toString() }
                AdEventHolder.listener?.reportError(900, "IMA - ${throwable.message}\n$stackTrace")
                finish()
            }
        } catch (ignored: Throwable) {
        }

    }

    /**
     * Back does nothing until the user has skipped or the video has completed; super is not
     * called, so the default back action never runs.
     */
    override fun onBackPressed() {
        if (skipClicked.get() || videoCompleted.get()) {
            AdEventHolder.listener?.onAdClosed("")
            finish()
        }
    }

    /**
     * Tears the WebView down in order: detach from its parent, stop loading, pause, clear history
     * and cache, drop child views, then destroy, before calling super.
     */
    override fun onDestroy() {
        try {
            (webView?.parent as? ViewGroup)?.removeView(webView)
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()
            super.onDestroy()
        } catch (ignored: Throwable) {
        }

    }

    /**
     * paused lets onWindowFocusChanged avoid pausing twice. The listener hears onPaused only
     * between start and completion, but the page is asked to pause whenever the ad has started.
     */
    override fun onPause() {
        try {
            super.onPause()
            webView?.onPause()
            paused.set(true)
            if (adStarted.get() && !videoCompleted.get()) {
                AdEventHolder.listener?.onPaused()
            }
            if (adStarted.get()) {
                webView?.evaluateJavascript("window.pauseCreative();", null)
            }
        } catch (ignored: Throwable) {
        }

    }

    /**
     * Mirrors onPause: it clears paused, reports onResumed only between start and completion, and
     * resumes the page whenever the ad has started.
     */
    override fun onResume() {
        try {
            super.onResume()
            webView?.onResume()
            paused.set(false)
            if (adStarted.get() && !videoCompleted.get()) {
                AdEventHolder.listener?.onResumed()
            }
            if (adStarted.get()) {
                webView?.evaluateJavascript("window.resumeCreative();", null)
            }
        } catch (ignored: Throwable) {
        }

    }

    /**
     * Losing focus, for example under a system dialog, runs onPause only if not already paused,
     * and regaining focus runs onResume only if paused. This prevents a double pause or resume
     * when the real lifecycle callbacks also fire.
     */
    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            super.onWindowFocusChanged(hasFocus)
            if (!hasFocus && !paused.get()) {
                onPause()
            } else if (hasFocus && paused.get()) {
                onResume()
            }
            hideSystemBars()
        } catch (ignored: Throwable) {
        }

    }

    @Suppress("unused")
    @JavascriptInterface
    fun handleClickVideo(url: String) {
    }

    @Suppress("unused")
    @JavascriptInterface
    fun handleClickEndCard() {
    }

    @Suppress("unused")
    @JavascriptInterface
    fun handleClickPrivacyIcon() {
    }

    /**
     * onSkipClicked always fires, and onSkipped fires only if the video has not completed. Setting
     * skipClicked also lets the back button close the ad.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun handleClickSkip() {
        try {
            skipClicked.set(true)
            AdEventHolder.listener?.onSkipClicked()
            if (!videoCompleted.get()) {
                AdEventHolder.listener?.onSkipped()
            }
        } catch (ignored: Throwable) {
        }

    }

    /**
     * An empty msg is a normal close and passes "" to onAdClosed. Any other text is passed wrapped
     * with infoLogs and the elapsed time, for example "TS = 5230" five seconds after startTime.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun closeAd(msg: String) {
        try {
            var info = ""
            if (msg != "") {
                info =
                    "Info Logs Are $infoLogs TS = ${System.currentTimeMillis() - startTime}  Issue while rendering through IMA is $msg"
            }
            AdEventHolder.listener?.onAdClosed(info)
            finish()
        } catch (ignored: Throwable) {
        }

    }

    /**
     * onImpression is guarded by impressionTracked so it fires once per activity, while
     * onAdImpression fires on every call.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun trackImpression() {
        try {
            if (!impressionTracked.get()) {
                AdEventHolder.listener?.onImpression()
                impressionTracked.set(true)
            }
            AdEventHolder.listener?.onAdImpression()
        } catch (ignored: Throwable) {
        }

    }

    /**
     * Each entry starts on a new line stamped with milliseconds since startTime.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun trackJsIssues(msg: String) {
        try {
            infoLogs += "\nTS = ${System.currentTimeMillis() - startTime} Js Info Received - Issue is $msg "
        } catch (ignored: Throwable) {
        }

    }

    /**
     * Reports onAdStart with fixed arguments "360", "480", "true" and false, then sets adStarted,
     * which enables pause and resume forwarding.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun trackStart() {
        try {
            AdEventHolder.listener?.onAdStart("360", "480", "true", false)
            adStarted.set(true)
        } catch (ignored: Throwable) {
        }

        try {
            // Bridge calls run off the main thread, so the ViewabilityTracker is built on the main
            // thread, where the WebView must be used; it is skipped if webView is null.
            ThreadManager.runOnMainThread {
                try {
                    val viewabilityTracker = webView?.let {
                        ViewabilityTracker(
                            it,
                            ViewabilityCallback(),
                            2000
                        )
                    }
                    viewabilityTracker?.start()
                } catch (ignored: Throwable) {
                }

            }
        } catch (ignored: Throwable) {
        }

    }

    /**
     * Setting this flag is what stops the onCreate timeout from closing the activity with error
     * 402.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun trackOneSecondPlayed() {
        try {
            oneSecondPlayed.set(true)
        } catch (ignored: Throwable) {
        }

    }

    @Suppress("unused")
    @JavascriptInterface
    fun trackMidPoint() {
        try {
            AdEventHolder.listener?.onMidpoint()
        } catch (ignored: Throwable) {
        }

    }

    @Suppress("unused")
    @JavascriptInterface
    fun trackFirstQuartile() {
        try {
            AdEventHolder.listener?.onFirstQuartile()
        } catch (ignored: Throwable) {
        }

    }

    @Suppress("unused")
    @JavascriptInterface
    fun trackThirdQuartile() {
        try {
            AdEventHolder.listener?.onThirdQuartile()
        } catch (ignored: Throwable) {
        }

    }

    /**
     * After this, onPause and onResume stop notifying the listener, a skip no longer reports
     * onSkipped, and back closes the ad.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun trackCompleteVideo() {
        try {
            videoCompleted.set(true)
            AdEventHolder.listener?.onVideoCompleted()
        } catch (ignored: Throwable) {
        }

    }
}
