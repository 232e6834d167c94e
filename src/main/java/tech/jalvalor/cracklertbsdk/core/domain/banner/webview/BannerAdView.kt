package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidCommandHandler
import tech.jalvalor.cracklertbsdk.vast.AdEventListener

/** The WebView that shows a banner's markup; the app adds it to its layout. */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class BannerAdView(context: Context) : WebView(context) {
    internal var adSession: AdSession? = null
    internal var adEvents: AdEvents? = null

    /** The wrapper that loads into this view. */
    internal var listener: AdEventListener? = null
    internal var bannerAdState = AdState.LOADING

    /** Whether a tap on the ad opens its URL outside the app. */
    val navigationEnabled = AtomicBoolean(true)
    internal val mraidHandler = MraidCommandHandler(this)

    init {
        settings.javaScriptEnabled = true
        webViewClient = BannerWebViewClient(this, context)
    }

    /** Sends the view's size, as its maximum size too, and its position to the page, in dp. */
    internal fun fireMraidProperties() {
        val density = resources.displayMetrics.density
        val location = IntArray(2).also { getLocationOnScreen(it) }
        val (x, y, w, h) = listOf(location[0], location[1], width, height).map { (it / density).toInt() }
        mraidHandler.handleCommand("fireMraidSizeChangeEvent?width=$w&height=$h")
        mraidHandler.handleCommand("fireMraidMaxSizeChangeEvent?width=$w&height=$h")
        mraidHandler.handleCommand("fireMraidPositionChangeEvent?x=$x&y=$y&width=$w&height=$h")
    }

    /** Ends the measurement session, then takes the view out of its layout and destroys it. */
    fun cleanUp() {
        adSession?.finish()
        adSession = null
        adEvents = null
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }
}
