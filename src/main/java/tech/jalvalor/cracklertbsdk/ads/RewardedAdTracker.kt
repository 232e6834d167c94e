/*
 * Turns player callbacks for a rewarded ad into listener calls, bid-response tracker hits through
 * AdEventLogger, and VAST tracking URL fires through ErrorTracker. Each method reads and writes
 * state on the shared ad object. Its atomic flags make impressions, rewards, clicks, companion
 * trackers and render failures one-shot, and its adContext carries player state, size, click
 * position and error code into the fire calls. VAST fires happen only when vastEnabled is true and
 * the parser has an errorTracker. Most playback events fire the same event type from two sources:
 * resolvedAd's tracking events and the linear creative's tracking events. Close and render-error
 * callbacks also clear cached media, mark the ad unloaded, drop the activity reference and reset
 * PlayerConfig.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.VastCreativeType
import tech.jalvalor.cracklertbsdk.vast.PlayerConfig
import tech.jalvalor.cracklertbsdk.vast.RenderingMethod
import tech.jalvalor.cracklertbsdk.vast.VastParsingStatus
import tech.jalvalor.cracklertbsdk.vast4.ErrorTracker
import tech.jalvalor.cracklertbsdk.vast4.VastEventType

/**
 * Handles player events and callbacks for rewarded ads and fires the matching trackers.
 * Each callback ignores any error it runs into.
 */
class RewardedAdTracker(val ad: CrackleRtbRewardedAd) :
    AdEventListener {
    /**
     * Computed once at construction: true only when ad.renderingMethod equals 1, and later changes
     * to renderingMethod are not picked up. When false, every ErrorTracker fire in this class is
     * skipped. Listener callbacks, bid trackers, the reward, the click count and teardown still
     * run.
     */
    val vastEnabled: Boolean =
        ad.renderingMethod == 1

    /**
     * Calls the listener's onAdDisplayed and then its onAdImpression. It does not call this
     * class's onAdImpression, so impressionTracked stays unset and no impression URLs or counts
     * happen here. It then fires LOADED trackers from both sources.
     */
    override fun notifyAdDisplayed() {
        try {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            if (vastEnabled) {
                // Each fire runs only when vastParser and its errorTracker are both non-null. When
                // resolvedAd or its events are null, orEmpty passes an empty list instead.
                // Example: events [LOADED a, START b, LOADED c] yield [a, c].
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.LOADED }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                // The same event type is taken again from the linear creative, so a URL listed in
                // both resolvedAd and the linear is passed in both calls.
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.LOADED }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Has no bid-response tracker, unlike the quartile callbacks. It only fires RESUME URLs from
     * both sources when VAST is enabled.
     */
    override fun onResume() {
        try {
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.RESUME }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.RESUME }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The click URL is stored before any fire so that the trackers receive it through adContext.
     * The companion's own CREATIVE_VIEW trackers fire on every call, even when the same index is
     * viewed again.
     */
    override fun onAdCreativeView(index: Int) {
        try {
            if (vastEnabled) {
                // getOrNull returns null for an index outside companions. In that case the click
                // URL falls back to the media file URL, then to an empty string.
                val companion = ad.companions.getOrNull(index)
                // A clickThrough URL that is an empty string counts as missing. Example:
                // clickThrough "" with media file "m.mp4" stores "m.mp4".
                ad.adContext?.companionClickUrl =
                    companion?.clickThrough?.url?.takeIf { it.isNotEmpty() } ?: ad.mediaFile?.url ?: ""
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    companion?.trackingEvents?.filter { it.type == VastEventType.CREATIVE_VIEW }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )

                // companionViewFired makes the wrapper's companion CREATIVE_VIEW trackers fire at most
                // once per ad, no matter how many companions are viewed.
                if (!ad.companionViewFired.getAndSet(true)) {
                    // Collects every companion of every creative in resolvedAd, then every
                    // tracking event of those companions. Example: two creatives holding one and
                    // two companions, each companion with one CREATIVE_VIEW event, give three
                    // URLs.
                    if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                        ad.resolvedAd?.creatives?.flatMap { it.companionAds?.companions.orEmpty() }
                            .orEmpty().flatMap { it.trackingEvents.orEmpty() }
                            .filter { it.type == VastEventType.CREATIVE_VIEW }.map { it.url },
                        ad.adContext
                    )
                }
                // onAdImpression also sets impressionFired. After it has run, the impression URLs are
                // not fired from here.
                if (!ad.impressionFired.getAndSet(true)) {
                    // The flag is already true by this point, so if impressions is null nothing
                    // fires now and later calls still skip. Setting impressionFired here does not
                    // set impressionTracked, so a later onAdImpression still runs its own block.
                    val impressions = ad.resolvedAd?.impressions
                    if (impressions != null) {
                        val urls = impressions.map { it.url }
                        if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                            urls, ad.adContext
                        )
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Fires the companionAd's click trackings unfiltered and with no once-only flag, so each call
     * fires them again.
     */
    override fun sendCompanionTrackers() {
        try {
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.companionAd?.clicks?.clickTrackings, ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The listener is cast to the rewarded listener type. If it is another type, onUserRewarded is
     * skipped, but the flag is still set and rewardedUrl is still tracked. The reward amount is
     * always 1.
     */
    override fun onRewardEarned() {
        try {
            if (!ad.rewardGranted.get()) {
                (ad.listener as? CrackleRtbRewardedAdListener)?.onUserRewarded(CrackleReward(1, "acme-reward"))
                // The flag is set only after the listener returns. If the listener throws, the
                // catch swallows the error and the flag stays false, so a later call tries the
                // reward again.
                ad.rewardGranted.set(true)
                AdEventLogger.track(ad.bidResponse?.rewardedUrl)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The bid-response secondQuarterTracker is tracked whether or not VAST is enabled, and with no
     * once-only flag. Then MIDPOINT URLs fire from both sources.
     */
    override fun onMidpoint() {
        try {
            AdEventLogger.track(ad.bidResponse?.secondQuarterTracker)
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.MIDPOINT }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.MIDPOINT }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Pairs fourthQuarterTracker with the COMPLETE event, just as the other quartile callbacks
     * pair their bid tracker with their VAST event.
     */
    override fun onComplete() {
        try {
            AdEventLogger.track(ad.bidResponse?.fourthQuarterTracker)
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.COMPLETE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.COMPLETE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    override fun onMute() {
        try {
            if (vastEnabled) {
                // The player state is updated before the fire calls below, which receive
                // adContext.
                ad.playerState = "muted,fullscreen"
                // The adContext copy is what the fire calls read. When adContext is null, only
                // ad.playerState changes.
                ad.adContext?.playerState = "muted,fullscreen"
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.MUTE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.MUTE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                // Also fires the custom click URLs of each linear creative in the parsed VAST ad.
                // onUnmute fires the same list.
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.vastAd?.inLine?.creatives?.filter { it.linear != null }
                        ?.flatMap { it.linear?.videoClicks?.customClicks.orEmpty() }.orEmpty()
                        .map { it.url }, ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Pairs firstQuarterTracker with FIRST_QUARTILE. The bid tracker is sent even when VAST is
     * disabled.
     */
    override fun onFirstQuartile() {
        try {
            AdEventLogger.track(ad.bidResponse?.firstQuarterTracker)
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.FIRST_QUARTILE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.FIRST_QUARTILE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Pairs thirdQuarterTracker with THIRD_QUARTILE. The bid tracker is sent even when VAST is
     * disabled.
     */
    override fun onThirdQuartile() {
        try {
            AdEventLogger.track(ad.bidResponse?.thirdQuarterTracker)
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.THIRD_QUARTILE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.THIRD_QUARTILE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Has no bid-response tracker. It only fires SKIP URLs from both sources when VAST is enabled.
     */
    override fun onSkip() {
        try {
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.SKIP }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.SKIP }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Has no bid-response tracker and no once-only flag, so each pause fires the PAUSE URLs again.
     */
    override fun onPause() {
        try {
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.PAUSE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.PAUSE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Mirrors onMute, but writes the unmuted state "fullscreen" to both ad and adContext before
     * firing.
     */
    override fun onUnmute() {
        try {
            if (vastEnabled) {
                // The player state is reset before the fire calls below, which receive
                // adContext.
                ad.playerState = "fullscreen"
                ad.adContext?.playerState = "fullscreen"
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.UNMUTE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.UNMUTE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                // Creatives without a linear are dropped, and each remaining linear's customClicks
                // are flattened in order. Example: two linears with two and one custom clicks give
                // three URLs.
                if (ad.vastParser?.errorTracker != null) {
                    ErrorTracker.fire(
                        ad.resolvedAd?.vastAd?.inLine?.creatives?.filter { it.linear != null }
                            ?.flatMap { it.linear?.videoClicks?.customClicks.orEmpty() }.orEmpty()
                            .map { it.url }, ad.adContext
                    )
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Only the first call per ad does any work. The bid impression tracker and the shared count
     * are reached only through this flag.
     */
    override fun onAdImpression() {
        try {
            // impressionTracked makes the impression count, bid tracker and VAST impressions happen once
            // per ad. onAdClosed reads the same flag to detect that no impression happened.
            if (!ad.impressionTracked.getAndSet(true)) {
                // The counter lives on AdUtils, not on this ad, so it counts every ad that reaches
                // this point.
                AdUtils.impressionCount.incrementAndGet()
                // Tells onAdCreativeView that impression URLs are already handled, so it won't
                // fire them a second time.
                ad.impressionFired.set(true)
                // Sent even when VAST is disabled, so non-VAST ads still report their bid
                // impression.
                AdEventLogger.track(ad.bidResponse?.impressionTracker)
                if (vastEnabled) {
                    val impressions = ad.resolvedAd?.impressions
                    if (impressions != null) {
                        val urls = impressions.map { it.url }
                        if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                            urls, ad.adContext
                        )
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Has no once-only flag, so each call tracks viewabilityUrl and fires the viewable URLs again.
     * Extension URLs fire after resolvedAd's viewable impression URLs.
     */
    override fun onAdViewabilityGenerated() {
        try {
            AdEventLogger.track(ad.bidResponse?.viewabilityUrl)
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.viewableImpression?.viewableUrls, ad.adContext
                )
                // Only extensions with a non-null viewableUrl are fired.
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.extensions
                        ?.mapNotNull { extension -> extension.viewableUrl }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Acts as the start signal as well as the resize signal. Each call updates size and state,
     * then fires CREATIVE_VIEW and START from both sources, and nothing stops repeated resizes
     * from firing them again.
     */
    override fun onAdResized(
        pWidth: String, pHeight: String, iconVis: String, muted: Boolean
    ) {
        try {
            if (vastEnabled) {
                // Example: pWidth "1080" and pHeight "1920" give "1080,1920".
                ad.playerSize = "$pWidth,$pHeight"
                // Player state is recomputed from the muted argument, so it overrides any earlier
                // onMute or onUnmute value.
                ad.playerState = if (muted) "muted,fullscreen" else "fullscreen"
                // Both values are copied into adContext before the fires below, so the trackers
                // receive the new size and state.
                ad.adContext?.playerSize = ad.playerSize
                ad.adContext?.playerState = ad.playerState
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.CREATIVE_VIEW }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.CREATIVE_VIEW }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.START }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.START }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
                // Icon view trackers fire only when iconVis is anything other than "none".
                if (iconVis != "none") {
                    // Fires the companionAd's view trackings. It has no once-only flag, so it
                    // fires on every resize with a visible icon.
                    if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                        ad.companionAd?.viewTrackings, ad.adContext
                    )
                }
                // Only extensions with a non-null startUrl are fired.
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.extensions
                        ?.mapNotNull { extension -> extension.startUrl }.orEmpty(),
                    ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Only logs. It fires no trackers and does not depend on vastEnabled. The rendering method and
     * parsing status are logged as names through nameOf, along with the ad's download and context
     * fields and the given msg.
     */
    override fun onWarning(msg: String) {
        try {
            AdEventLogger.log(
                ad.impressionTracker,
                "Sdk Ver: 2.2.32 Warning Logs Received   Adm is ${ad.adm} assetDownloaded: ${ad.assetDownloaded}  assetDownloadedPassed: ${ad.localVideoUsed}  cTypeCel: ${ad.contextLabel} cTypeTel: ${ad.contextCode}  vastParsingStatus is ${
                    VastParsingStatus.nameOf(
                        ad.vastParsingStatus
                    )
                } and rendering method is ${
                    RenderingMethod.nameOf(
                        ad.renderingMethod
                    )
                }Device Info: ${ad.deviceInfo} Msg is $msg",
                ad.demandPartner
            )
        } catch (e: Throwable) {
        }
    }

    override fun onAdClickThrough(index: Int, x: Int, y: Int) {
        try {
            // The listener is told first, so it hears of the click even if tracker firing later
            // throws.
            ad.listener?.onAdClicked()
            if (vastEnabled) {
                // An x of 0 stores "-1" whatever y is. Example: (120, 340) gives "120,340", and
                // (0, 50) gives "-1".
                ad.clickPosition = if (x != 0) {
                    "$x,$y"
                } else {
                    "-1"
                }
                ad.adContext?.clickPosition = ad.clickPosition
                // An index of -1 selects the video's click trackers from wrapper and linear. Any
                // other index selects one of the companions.
                if (index == -1) {
                    // Flattens the click trackings of every VideoClicks entry in resolvedAd's
                    // list.
                    if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                        ad.resolvedAd?.videoClicksList?.flatMap { it.clickTrackings }
                            ?.map { it.url }.orEmpty(),
                        ad.adContext
                    )
                    if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                        ad.creative?.linear?.videoClicks?.clickTrackings?.map { it.url }
                            .orEmpty(),
                        ad.adContext
                    )
                } else {
                    // An index outside companions gives null, so no companion-specific trackers
                    // fire, but the wrapper-level companion click trackers below can still fire
                    // once.
                    val comp = ad.companions.getOrNull(index)
                    if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                        comp?.clickTrackings.orEmpty(), ad.adContext
                    )
                    // companionClickFired makes the wrapper's companion click trackers fire only on
                    // the first companion click.
                    if (!ad.companionClickFired.getAndSet(true)) {
                        if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                            ad.resolvedAd?.creatives?.flatMap { it.companionAds?.companions.orEmpty() }
                                .orEmpty().flatMap { it.clickTrackings.orEmpty() },
                            ad.adContext
                        )
                    }
                }
            }
            // The bid click tracker is sent on every click. The shared click count only rises on
            // the first one, guarded by clickTracked.
            AdEventLogger.track(ad.bidResponse?.clickTracker)
            if (!ad.clickTracked.getAndSet(true)) {
                AdUtils.clickCount.incrementAndGet()
            }
            // The position is reset after the fires above, so a later fire from another callback
            // doesn't pick up this click's coordinates.
            if (vastEnabled) {
                ad.clickPosition = "-1"
                ad.adContext?.clickPosition = ad.clickPosition
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Order matters. The listener is told first, then CLOSE_LINEAR and CLOSE fire from both
     * sources, then teardown, then logging. Logging still reads impressionTracked, which teardown
     * leaves alone.
     */
    override fun onAdClosed(msg: String) {
        try {
            ad.listener?.onAdDismissed()
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.CLOSE_LINEAR }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )

                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.CLOSE_LINEAR }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )

                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.resolvedAd?.trackingEvents?.filter { it.type == VastEventType.CLOSE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )

                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    ad.creative?.linear?.trackingEvents?.filter { it.type == VastEventType.CLOSE }
                        ?.map { it.url }.orEmpty(),
                    ad.adContext
                )
            }
            // Has its own try so that a failure while clearing cached media does not skip the
            // state reset below.
            try {
                ad.clearCachedMedia("video")
                ad.clearCachedMedia("icon")
            } catch (e: Throwable) {
            }

            // Marks the ad unloaded and clears the weak activity reference before dropping it, so
            // this ad no longer holds the activity.
            ad.isLoaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            PlayerConfig.reset()
            // A non-empty msg logs a rendering error. An empty msg logs only when no impression
            // was ever tracked. An empty msg after an impression logs nothing.
            if (msg != "") {
                AdEventLogger.log(
                    ad.impressionTracker,
                    "Sdk Ver: 2.2.32  vastParsingStatus is ${
                        VastParsingStatus.nameOf(
                            ad.vastParsingStatus
                        )
                    } and rendering method is ${
                        RenderingMethod.nameOf(
                            ad.renderingMethod
                        )
                    } Time is : ${System.currentTimeMillis()}\nAdm is ${ad.adm} Error While Rendering Is: $msg",
                    ad.demandPartner
                )
            } else if (!ad.impressionTracked.get()) {
                AdEventLogger.log(
                    ad.impressionTracker,
                    "Sdk Ver: 2.2.32 No Impression Error Time is : ${System.currentTimeMillis()} Adm is ${ad.adm} assetDownloaded: ${ad.assetDownloaded}  assetDownloadedPassed: ${ad.localVideoUsed}  cTypeCel: ${ad.contextLabel} cTypeTel: ${ad.contextCode} Device Info: ${ad.deviceInfo}",
                    ad.demandPartner
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Only the first render error per ad notifies the listener, fires the error URLs and tears
     * down. Later errors are ignored completely, including their teardown.
     */
    override fun onRenderError(code: Int, errMsg: String) {
        try {
            // displayFailed makes a render error handled at most once per ad. Later calls do
            // nothing.
            if (!ad.displayFailed.getAndSet(true)) {
                ad.listener?.onAdFailedToDisplay(errMsg)
                // error code passed to the ad context for the error trackers
                val errorValue = when (code) {
                    200 -> 405
                    210 -> 902
                    402 -> 402
                    else -> 900
                }
                if (vastEnabled) {
                    // Set before firing so the error trackers receive the mapped code through
                    // adContext.
                    ad.adContext?.errorCode = errorValue
                    // Fires resolvedAd's error URLs. They receive the mapped code through
                    // adContext because errorCode was set just above.
                    if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                        ad.resolvedAd?.errorUrls, ad.adContext
                    )
                }
                try {
                    ad.clearCachedMedia("video")
                    ad.clearCachedMedia("icon")
                } catch (e: Throwable) {
                }

                // The log records the original code, not the mapped errorValue, together with
                // errMsg, the creative type name and the ad markup.
                AdEventLogger.log(
                    ad.impressionTracker,
                    "Sdk Ver: 2.2.32  assetDownloaded: ${ad.assetDownloaded}  assetDownloadedPassed: ${ad.localVideoUsed}  cTypeCel: ${ad.contextLabel} cTypeTel: ${ad.contextCode}  vastParsingStatus is ${
                        VastParsingStatus.nameOf(
                            ad.vastParsingStatus
                        )
                    } and rendering method is ${
                        RenderingMethod.nameOf(
                            ad.renderingMethod
                        )
                    }Device Info: ${ad.deviceInfo} CreativeType is ${VastCreativeType.nameOf(ad.videoPlayerType)} Time is : ${System.currentTimeMillis()}ErrMsg: is $errMsg  and err Code is $code\nAdm is \n ${ad.adm}",
                    ad.demandPartner
                )
                // Teardown matches onAdClosed, but here it runs after the log call. A throw inside
                // the log would skip it, because the outer catch swallows that throw.
                ad.isLoaded.set(false)
                ad.activityRef?.clear()
                ad.activityRef = null
                PlayerConfig.reset()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Fires the caller's list as given, with no filtering and no once-only flag. Nothing fires
     * when VAST is disabled.
     */
    override fun fireTrackingUrls(urls: ArrayList<String>) {
        try {
            if (vastEnabled) {
                if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                    urls, ad.adContext
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * seconds is the playback second used as the key. Lookup needs an exact match, so a second the
     * player never reports never fires its entry.
     */
    override fun fireIndexedTrackers(seconds: Int) {
        try {
            if (vastEnabled) {
                // progressEvents is keyed by playback second. A second with no entry fires
                // nothing.
                val urls = ad.progressEvents[seconds]
                if (urls != null) {
                    // The entry is removed after firing so each second's trackers fire once.
                    if (ad.vastParser?.errorTracker != null) ErrorTracker.fire(
                        urls, ad.adContext
                    )
                    (ad.progressEvents as? MutableMap<Int, *>)?.remove(
                        seconds
                    )
                }
            }
        } catch (e: Throwable) {
        }
    }
}
