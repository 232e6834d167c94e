/*
 * Turns the interstitial player's callbacks into outward signals: listener callbacks to the app,
 * bid-response trackers through AdEventLogger, and VAST tracking URLs through ErrorTracker. Each
 * VAST step picks the URLs for one event type out of the ad's parsed data (resolvedAd, creative,
 * companions, companionAd), and only fires them when vastEnabled is set and a document has been
 * parsed. Callbacks share state through the ad object. Atomic flags keep one-shot events from
 * repeating across callbacks, and playerState, playerSize and clickPosition are copied into
 * adContext before URLs fire. Closing, or the first error, removes cached media, resets isLoaded
 * and the activity reference, and releases VastPlayerHolder.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.vast.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.VastCreativeType
import tech.jalvalor.cracklertbsdk.vast.RenderingMethod
import tech.jalvalor.cracklertbsdk.vast.VastParsingStatus
import tech.jalvalor.cracklertbsdk.vast.VastPlayerHolder
import tech.jalvalor.cracklertbsdk.vast4.ErrorTracker
import tech.jalvalor.cracklertbsdk.vast4.VastEventType

/**
 * Forwards player callbacks of an interstitial ad to its listener, to the bid
 * trackers and, when VAST tracking is enabled, to the VAST tracking URLs.
 * Every callback swallows its own errors.
 */
internal class CrackleAdEventTracker(
    val ad: CrackleRtbInterstitialAd,
) : AdEventListener {

    /**
     * Read once at construction, so later changes to renderingMethod do not switch VAST firing on or
     * off. Bid trackers and listener callbacks ignore this flag.
     */
    val vastEnabled: Boolean = ad.renderingMethod == 1

    // VAST URLs are only fired once a VAST document has been parsed.
    private fun hasVastDocument(): Boolean = ad.resolvedAd != null

    /**
     * Collects the URL of each tracking event of the given type from resolvedAd, keeping list
     * order and duplicates. For example, a list holding START, MIDPOINT, START gives two URLs for
     * START.
     */
    private fun fireLinearTracking(type: VastEventType) {
        if (hasVastDocument()) {
            val urls = ad.resolvedAd?.trackingEvents
                ?.filter { it.event == type }
                ?.map { it.url }
                ?: emptyList()
            ErrorTracker.fireUrls(urls, ad.adContext)
        }
    }

    /**
     * Does the same filtering as fireLinearTracking, but over the linear part of ad.creative.
     * Callers invoke both helpers for each event, so an event type reaches both sets of URLs.
     */
    private fun fireCreativeTracking(type: VastEventType) {
        if (hasVastDocument()) {
            val urls = ad.creative?.linear?.trackingEvents
                ?.filter { it.event == type }
                ?.map { it.url }
                ?: emptyList()
            ErrorTracker.fireUrls(urls, ad.adContext)
        }
    }

    /**
     * Flattens the custom-click URLs of every creative that has a linear part and skips creatives
     * without one. The list is built before the document check, which only decides whether it is
     * sent.
     */
    private fun fireCustomClicks() {
        val urls = ad.resolvedAd?.adContent?.creatives
            ?.filter { it.linear != null }
            ?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }
            ?.map { it.url }
            ?: emptyList()
        if (hasVastDocument()) {
            ErrorTracker.fireUrls(urls, ad.adContext)
        }
    }

    /**
     * Returns early when resolvedAd or its impressions list is null. Callers guard this with
     * impressionFired so that impressions go out once per ad.
     */
    private fun fireImpressions() {
        val urls = ad.resolvedAd?.impressions?.map { it.url } ?: return
        if (hasVastDocument()) {
            ErrorTracker.fireUrls(urls, ad.adContext)
        }
    }

    /**
     * Ends a display by marking the ad as not loaded, dropping the activity reference and
     * releasing the shared player holder. Called from onAdClosed and from the first onError, after
     * cached media has been removed.
     */
    private fun finishDisplay() {
        ad.isLoaded.set(false)
        ad.activityRef?.clear()
        ad.activityRef = null
        VastPlayerHolder.release()
    }

    /**
     * Removes the video first and then the icon. If the first removal throws, the second is
     * skipped. The throw is swallowed so the close and error paths still reach finishDisplay.
     */
    private fun removeCachedAssets() {
        try {
            ad.clearCachedMedia("video")
            ad.clearCachedMedia("icon")
        } catch (_: Throwable) {
        }
    }

    /**
     * The listener hears about the display before the impression. The SDK's own impression
     * counting and bid tracker run in onAdImpression, not here.
     */
    override fun onAdShown() {
        try {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            if (vastEnabled) {
                fireLinearTracking(VastEventType.LOADED)
                fireCreativeTracking(VastEventType.LOADED)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onCompanionShown(index: Int) {
        try {
            if (vastEnabled) {
                // Uses the companion's own non-empty click-through URL. Otherwise it falls back to
                // the media file's URL, or an empty string when there is none.
                val clickUrl = ad.companions.getOrNull(index)?.clickThrough?.url?.takeIf { it.isNotEmpty() }
                    ?: ad.mediaFile?.url ?: ""
                // Set on adContext before any URL in this callback fires.
                ad.adContext?.companionClickUrl = clickUrl

                // Only the shown companion's creativeView URLs are taken here. An out-of-range
                // index gives an empty list.
                val companionTracking = ad.companions.getOrNull(index)?.trackingEvents
                    ?.filter { it.event == VastEventType.CREATIVE_VIEW }
                    ?.map { it.url }
                    ?: emptyList()
                if (hasVastDocument()) {
                    ErrorTracker.fireUrls(companionTracking, ad.adContext)
                }

                // The shown companion's URLs fire on every call, but the creativeView URLs of all
                // companions across all creatives fire only for the first companion shown for this
                // ad.
                if (!ad.companionViewFired.get()) {
                    ad.companionViewFired.set(true)
                    val companionTrackerList = ad.resolvedAd?.creatives
                        ?.flatMap { it.companionAds?.companions ?: emptyList() }
                        ?.flatMap { it.trackingEvents }
                        ?.filter { it.event == VastEventType.CREATIVE_VIEW }
                        ?.map { it.url }
                        ?: emptyList()
                    if (hasVastDocument()) {
                        ErrorTracker.fireUrls(companionTrackerList, ad.adContext)
                    }
                }
                // A companion appearing counts as a VAST impression. Whichever of this method and
                // onAdImpression first sets impressionFired fires resolvedAd's impressions.
                if (!ad.impressionFired.get()) {
                    ad.impressionFired.set(true)
                    fireImpressions()
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onIconClicked() {
        try {
            if (vastEnabled) {
                if (hasVastDocument()) {
                    // An icon click fires only companionAd's click trackings; it makes no listener
                    // call and sends no bid tracker.
                    ErrorTracker.fireUrls(ad.companionAd?.clicks?.clickTrackings, ad.adContext)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onMidpoint() {
        try {
            // The bid tracker is sent even when vastEnabled is false. The quartile callbacks map
            // the first, second, third and fourth quarter trackers to first quartile, midpoint,
            // third quartile and complete.
            AdEventLogger.sendTracker(ad.bidResponse?.secondQuarterTracker)
            if (vastEnabled) {
                fireLinearTracking(VastEventType.MIDPOINT)
                fireCreativeTracking(VastEventType.MIDPOINT)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onComplete() {
        try {
            AdEventLogger.sendTracker(ad.bidResponse?.fourthQuarterTracker)
            if (vastEnabled) {
                fireLinearTracking(VastEventType.COMPLETE)
                fireCreativeTracking(VastEventType.COMPLETE)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onMuted() {
        try {
            if (vastEnabled) {
                // The state is stored on both the ad and adContext before the MUTE URLs fire, so
                // they see the muted state.
                ad.playerState = "muted,fullscreen"
                ad.adContext?.playerState = "muted,fullscreen"
                fireLinearTracking(VastEventType.MUTE)
                fireCreativeTracking(VastEventType.MUTE)
                // Custom clicks fire on every mute and unmute call, with no once-only flag.
                fireCustomClicks()
            }
        } catch (_: Throwable) {
        }
    }

    override fun onFirstQuartile() {
        try {
            AdEventLogger.sendTracker(ad.bidResponse?.firstQuarterTracker)
            if (vastEnabled) {
                fireLinearTracking(VastEventType.FIRST_QUARTILE)
                fireCreativeTracking(VastEventType.FIRST_QUARTILE)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onThirdQuartile() {
        try {
            AdEventLogger.sendTracker(ad.bidResponse?.thirdQuarterTracker)
            if (vastEnabled) {
                fireLinearTracking(VastEventType.THIRD_QUARTILE)
                fireCreativeTracking(VastEventType.THIRD_QUARTILE)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onSkipped() {
        try {
            if (vastEnabled) {
                // A skip sends no bid tracker and makes no listener call, only VAST SKIP URLs.
                fireLinearTracking(VastEventType.SKIP)
                fireCreativeTracking(VastEventType.SKIP)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onPaused() {
        try {
            if (vastEnabled) {
                fireLinearTracking(VastEventType.PAUSE)
                fireCreativeTracking(VastEventType.PAUSE)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onUnmuted() {
        try {
            if (vastEnabled) {
                // Switches the stored state back to "fullscreen" before the UNMUTE URLs fire.
                ad.playerState = "fullscreen"
                ad.adContext?.playerState = "fullscreen"
                fireLinearTracking(VastEventType.UNMUTE)
                fireCreativeTracking(VastEventType.UNMUTE)
                fireCustomClicks()
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdImpression() {
        try {
            // Counts the impression, sends the bid tracker and fires VAST impressions at most once
            // per ad. It sets impressionFired first, so a later onCompanionShown won't fire the
            // impressions again, and an earlier one that fired them keeps them from firing here.
            if (!ad.impressionTracked.get()) {
                ad.impressionTracked.set(true)
                AdUtils.impressionCount.incrementAndGet()
                // getAndSet returns the earlier value. For example, on a first call where
                // onCompanionShown has not run, impressionTracked and impressionFired are both
                // false, the count goes from 4 to 5, and the impressions fire. On any later call
                // the whole block is skipped.
                val vastImpressionsFired = ad.impressionFired.getAndSet(true)
                AdEventLogger.sendTracker(ad.bidResponse?.impressionTracker)
                if (vastEnabled && !vastImpressionsFired) {
                    fireImpressions()
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdViewabilityGenerated() {
        try {
            // The viewability bid tracker goes out whatever vastEnabled is.
            AdEventLogger.sendTracker(ad.bidResponse?.viewabilityUrl)
            if (vastEnabled) {
                if (hasVastDocument()) {
                    ErrorTracker.fireUrls(ad.resolvedAd?.viewableImpression?.viewableUrls, ad.adContext)
                }
                // Extensions without a viewableUrl are dropped by mapNotNull. Their URLs fire
                // after the viewableImpression URLs above.
                val viewableUrls = ad.resolvedAd?.extensions
                    ?.mapNotNull { it.viewableUrl }
                    ?: emptyList()
                if (hasVastDocument()) {
                    ErrorTracker.fireUrls(viewableUrls, ad.adContext)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onVideoStarted(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) {
        try {
            if (vastEnabled) {
                // Stored as "width,height", e.g. "1080,1920". It is also copied into adContext so
                // that later URLs carry it.
                ad.playerSize = pWidth + "," + pHeight
                val playerState = if (muted) "muted,fullscreen" else "fullscreen"
                ad.playerState = playerState
                ad.adContext?.playerSize = ad.playerSize
                ad.adContext?.playerState = playerState
                // creativeView fires before start, and each fires from both resolvedAd and the
                // creative.
                fireLinearTracking(VastEventType.CREATIVE_VIEW)
                fireCreativeTracking(VastEventType.CREATIVE_VIEW)
                fireLinearTracking(VastEventType.START)
                fireCreativeTracking(VastEventType.START)
                // Icon view trackings fire unless the visibility string is exactly "none".
                if (iconVis != "none") {
                    if (hasVastDocument()) {
                        ErrorTracker.fireUrls(ad.companionAd?.viewTrackings, ad.adContext)
                    }
                }
                // Start URLs come from each extension that has one, and fire after the linear
                // start events.
                val startUrls = ad.resolvedAd?.extensions
                    ?.mapNotNull { it.startUrl }
                    ?: emptyList()
                if (hasVastDocument()) {
                    ErrorTracker.fireUrls(startUrls, ad.adContext)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdResumed() {
        try {
            if (vastEnabled) {
                // A resume fires only VAST RESUME URLs, from both sources.
                fireLinearTracking(VastEventType.RESUME)
                fireCreativeTracking(VastEventType.RESUME)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onWarning(msg: String) {
        try {
            // A warning only writes a diagnostic entry, tagged with the impression tracker and
            // demand partner. No VAST URLs fire and no listener is called.
            AdEventLogger.logEvent(
                ad.impressionTracker,
                "Sdk Ver: 2.2.32 Warning Logs Received   Adm is " + ad.adm + " assetDownloaded: " + ad.assetDownloaded + "  assetDownloadedPassed: " + ad.localVideoUsed + "  cTypeCel: " + ad.contextLabel + " cTypeTel: " + ad.contextCode + "  vastParsingStatus is " + VastParsingStatus.nameOf(ad.vastParsingStatus) + " and rendering method is " + RenderingMethod.nameOf(ad.renderingMethod) + "Device Info: " + ad.deviceInfo + " Msg is " + msg,
                ad.demandPartner
            )
        } catch (_: Throwable) {
        }
    }

    override fun onClicked(companionIndex: Int, x: Int, y: Int) {
        try {
            // The listener is told about every click, before any tracking.
            ad.listener?.onAdClicked()
            if (vastEnabled) {
                // For example, x=120 and y=340 give "120,340". An x of 0 gives "-1" whatever y is.
                ad.clickPosition = if (x != 0) x.toString() + "," + y else "-1"
                ad.adContext?.clickPosition = ad.clickPosition
                // An index of -1 takes the linear path, which fires click trackings from
                // resolvedAd's videoClicksList and then from the creative's linear part. Any other
                // index takes the companion path.
                if (companionIndex == -1) {
                    if (hasVastDocument()) {
                        val clickUrls = ad.resolvedAd?.videoClicksList
                            ?.flatMap { it.clickTrackings }
                            ?.map { it.url }
                            ?: emptyList()
                        ErrorTracker.fireUrls(clickUrls, ad.adContext)
                    }
                    if (hasVastDocument()) {
                        val clickUrls = ad.creative?.linear?.videoClicks?.clickTrackings
                            ?.map { it.url }
                            ?: emptyList()
                        ErrorTracker.fireUrls(clickUrls, ad.adContext)
                    }
                } else {
                    // An out-of-range companion index gives an empty list.
                    val companionClicks = ad.companions.getOrNull(companionIndex)?.clickTrackings ?: emptyList()
                    if (hasVastDocument()) {
                        ErrorTracker.fireUrls(companionClicks, ad.adContext)
                    }
                    // The click trackings of every companion across all creatives fire only on the
                    // first companion click for this ad.
                    if (!ad.companionClickFired.get()) {
                        ad.companionClickFired.set(true)
                        val allCompanionClicks = ad.resolvedAd?.creatives
                            ?.flatMap { it.companionAds?.companions ?: emptyList() }
                            ?.flatMap { it.clickTrackings }
                            ?: emptyList()
                        if (hasVastDocument()) {
                            ErrorTracker.fireUrls(allCompanionClicks, ad.adContext)
                        }
                    }
                }
            }
            // The click bid tracker is sent on every click, but the global click count rises only
            // once per ad.
            AdEventLogger.sendTracker(ad.bidResponse?.clickTracker)
            if (!ad.clickTracked.get()) {
                ad.clickTracked.set(true)
                AdUtils.clickCount.incrementAndGet()
            }
            if (vastEnabled) {
                // Reset after the click URLs fire, so later URLs don't carry a stale position.
                ad.clickPosition = "-1"
                ad.adContext?.clickPosition = "-1"
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdClosed(msg: String) {
        try {
            // The listener is told before any VAST URLs fire and before cleanup.
            ad.listener?.onAdDismissed()
            if (vastEnabled) {
                // CLOSE_LINEAR fires before CLOSE, and each fires from both sources.
                fireLinearTracking(VastEventType.CLOSE_LINEAR)
                fireCreativeTracking(VastEventType.CLOSE_LINEAR)
                fireLinearTracking(VastEventType.CLOSE)
                fireCreativeTracking(VastEventType.CLOSE)
            }
            removeCachedAssets()
            finishDisplay()
            // A non-empty msg is logged as a rendering error. Otherwise a no-impression entry is
            // logged only if onAdImpression never ran its body for this ad.
            if (msg != "") {
                AdEventLogger.logEvent(
                    ad.impressionTracker,
                    "Sdk Ver: 2.2.32  vastParsingStatus is " + VastParsingStatus.nameOf(ad.vastParsingStatus) + " and rendering method is " + RenderingMethod.nameOf(ad.renderingMethod) + " Time is : " + System.currentTimeMillis() + "\nAdm is " + ad.adm + " Error While Rendering Is: " + msg,
                    ad.demandPartner
                )
            } else if (!ad.impressionTracked.get()) {
                AdEventLogger.logEvent(
                    ad.impressionTracker,
                    "Sdk Ver: 2.2.32 No Impression Error Time is : " + System.currentTimeMillis() + " Adm is " + ad.adm + " assetDownloaded: " + ad.assetDownloaded + "  assetDownloadedPassed: " + ad.localVideoUsed + "  cTypeCel: " + ad.contextLabel + " cTypeTel: " + ad.contextCode + " Device Info: " + ad.deviceInfo,
                    ad.demandPartner
                )
            }
        } catch (_: Throwable) {
        }
    }

    override fun onError(code: Int, errMsg: String) {
        try {
            // Only the first error is handled. Later errors are ignored, so the listener gets a
            // single onAdFailedToDisplay.
            if (!ad.displayFailed.get()) {
                ad.displayFailed.set(true)
                ad.listener?.onAdFailedToDisplay(errMsg)

                // Player error codes mapped to the VAST error codes sent in the error URLs.
                val errCode = when (code) {
                    // For example, 210 becomes 902 and 402 passes through unchanged. Any unlisted
                    // code, such as 500, becomes 900.
                    200 -> 405
                    210 -> 902
                    402 -> 402
                    else -> 900
                }
                if (vastEnabled) {
                    // The error code is placed on adContext before the error URLs fire.
                    ad.adContext?.errorCode = errCode
                    if (hasVastDocument()) {
                        ErrorTracker.fireUrls(ad.resolvedAd?.errorUrls, ad.adContext)
                    }
                }
                // Cached media is removed before the diagnostic log and before finishDisplay
                // releases the player.
                removeCachedAssets()
                AdEventLogger.logEvent(
                    ad.impressionTracker,
                    "Sdk Ver: 2.2.32  assetDownloaded: " + ad.assetDownloaded + "  assetDownloadedPassed: " + ad.localVideoUsed + "  cTypeCel: " + ad.contextLabel + " cTypeTel: " + ad.contextCode + "  vastParsingStatus is " + VastParsingStatus.nameOf(ad.vastParsingStatus) + " and rendering method is " + RenderingMethod.nameOf(ad.renderingMethod) + "Device Info: " + ad.deviceInfo + " CreativeType is " + VastCreativeType.nameOf(ad.videoPlayerType) + " Time is : " + System.currentTimeMillis() + "ErrMsg: is " + errMsg + "  and err Code is " + code + "\nAdm is \n " + ad.adm,
                    ad.demandPartner
                )
                finishDisplay()
            }
        } catch (_: Throwable) {
        }
    }

    override fun onTrackingUrls(urls: ArrayList<String>) {
        try {
            if (vastEnabled) {
                if (hasVastDocument()) {
                    // URLs handed in by the player fire as given, under the same vastEnabled and
                    // document checks.
                    ErrorTracker.fireUrls(urls, ad.adContext)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onProgress(second: Int) {
        try {
            if (vastEnabled) {
                // progressEvents is keyed by the playback second. A second without an entry fires
                // nothing.
                val urls = ad.progressEvents[second]
                if (urls != null) {
                    if (hasVastDocument()) {
                        ErrorTracker.fireUrls(urls, ad.adContext)
                    }
                    // Each progress offset is fired only once.
                    (ad.progressEvents as? MutableMap<Int, *>)?.remove(second)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onUserIntentToLeaveApp() {}
}
