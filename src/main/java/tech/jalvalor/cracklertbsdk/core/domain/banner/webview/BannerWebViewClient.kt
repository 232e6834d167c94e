/*
 * Drives a banner ad's WebView lifecycle. When a page finishes loading, it opens an OMID session
 * if OMID is active and starts viewability tracking. It then sends the initial MRAID setup
 * commands through the ad's mraidHandler and reports the impression once, guarded by
 * impressionTracked. Link navigations are counted as clicks and, when allowed, opened in an
 * outside activity, and a crashed renderer cleans the ad up.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import tech.jalvalor.cracklertbsdk.ads.BannerAdWrapper
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker

internal class BannerWebViewClient(
    val ad: BannerAdView, val context: Context
) : WebViewClient() {

    /**
     * Called when a page has finished loading. Starts OMID and viewability tracking, initialises
     * the MRAID state and reports the impression once.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        runCatching {
            if (Omid.isActive()) {
                Partner.createPartner("crackletech", "1.5.2")?.let { partner ->
                    val cfg = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.NATIVE_DISPLAY, ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE, Owner.NONE, false
                    )
                    val ctx = AdSessionContext.createHtmlAdSessionContext(partner, ad, "", null)

                    // Drops any earlier session reference so a repeated page load gets a fresh
                    // session bound to the same view.
                    if (ad.adSession != null) {
                        ad.adSession = null
                    }

                    ad.adSession = AdSession.createAdSession(cfg, ctx)
                    ad.adSession?.registerAdView(ad)
                    ad.adSession?.start()

                    ad.adEvents = AdEvents.createAdEvents(ad.adSession)
                    // Loaded and impression events are reported right after start, matching the
                    // begin-to-render impression type set above.
                    ad.adEvents?.loaded()
                    ad.adEvents?.impressionOccurred()
                }
            }

            // Runs whether or not OMID is active; an exception from OMID or tracker setup is
            // reported through the wrapper and does not stop the MRAID setup below.
            ViewabilityTracker(
                ad,
                BannerViewabilityListener(ad),
                1000L
            ).start()
        }.onFailure {
            (ad.listener as BannerAdWrapper?)?.reportError("OMID_BANNER_EXCEPTION $it", false)
        }

        ad.apply {
            // Set before the commands so the state-change event below carries DEFAULT's value; the
            // ready event fires after the placement type and before properties and state.
            bannerAdState = AdState.DEFAULT

            mraidHandler.apply {
                handleCommand("setPlacementType?type=inline")
                handleCommand("fireMraidReadyEvent")
                ad.fireMraidProperties()
                handleCommand("fireMraidStateChangeEvent?newAdState=${bannerAdState.value}")
                handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")
            }

        }

        (ad.listener as BannerAdWrapper?)?.apply {
            // The flag keeps a later onPageFinished from repeating the callbacks, the impression
            // tracker and the impression count.
            if (!adState.impressionTracked.get()) {
                adState.listener?.onAdDisplayed()
                adState.listener?.onAdImpression()
                AdEventLogger.sendTracker(bid.impressionTracker)
                adState.impressionTracked.set(true)
                AdUtils.impressionCount.incrementAndGet()
            }
        }
    }


    /**
     * Called when a WebView renderer process crashes. Cleans up the ad.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Errors from cleanUp are ignored; returning true tells the WebView the app handled the
        // crash, so the app process is not killed.
        runCatching {
            ad.cleanUp()
        }
        return true
    }

    /**
     * Handles URL loading in the WebView. Tracks clicks and, when navigation is enabled, opens the
     * URL with an ACTION_VIEW intent.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        (ad.listener as BannerAdWrapper?)?.apply {
            // onAdClicked fires on every navigation, but getAndSet lets only the first one send
            // the click tracker and bump the click count.
            adState.listener?.onAdClicked()

            if (!adState.clicked.getAndSet(true)) {
                AdEventLogger.sendTracker(bid.clickTracker)
                AdUtils.clickCount.incrementAndGet()
            }
        }
        // A failure to start the activity, such as no app handling the URL, is swallowed.
        runCatching {
            if (ad.navigationEnabled.get()) {
                Uri.parse(url)?.let {
                    context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = it
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })

                    // With no query part, the open branch finds no url parameter and evaluates no
                    // script.
                    ad.mraidHandler.handleCommand("open")
                }
            }
        }
        // Returning true keeps the WebView from loading the URL itself, even when navigation is
        // disabled.
        return true
    }
}
