/*
 * Loads and shows a full-screen interstitial ad and reports results through a
 * CrackleRtbInterstitialAdListener. The markup comes either from the caller or from a bid taken
 * off the shared interstitial cache. Markup recognised as VAST goes through loadVastAd, which
 * parses on a background thread racing a 5-second timer, then prepareVideoAd, which picks a media
 * file, queues media caching and builds tracking data. Other markup goes through loadStaticAd,
 * which builds a FullScreenAdLoader. State passes from load to show through the instance's mutable
 * fields and atomic flags, so show needs a prior load that set isLoaded, and isAdValid checks the
 * expiry window at both ends. show then either gives the loader the event tracker or starts a
 * player activity with intent extras and the shared PlayerConfig.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.domain.extension.AdContextHelper
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.core.offline.model.AdCacheQueue
import tech.jalvalor.cracklertbsdk.core.offline.model.CacheEntry
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.vast.AdConstants
import tech.jalvalor.cracklertbsdk.vast.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.PlayerConfig
import tech.jalvalor.cracklertbsdk.vast.RenderingMethod
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideoIMA
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideoVPAID
import tech.jalvalor.cracklertbsdk.vast.VastParsingStatus
import tech.jalvalor.cracklertbsdk.vast4.AdContext
import tech.jalvalor.cracklertbsdk.vast4.Companion
import tech.jalvalor.cracklertbsdk.vast4.CompanionAd
import tech.jalvalor.cracklertbsdk.vast4.Creative
import tech.jalvalor.cracklertbsdk.vast4.MediaFile
import tech.jalvalor.cracklertbsdk.vast4.ResolvedAd
import tech.jalvalor.cracklertbsdk.vast4.VastEventType
import tech.jalvalor.cracklertbsdk.vast4.VastLoader

/**
 * One instance carries one ad from load to show. The no-argument constructor leaves adUnitId
 * empty, so the floor-price load fails at once with AdErrors.emptyAdUnitId unless the secondary
 * constructor was used.
 */
open class CrackleRtbInterstitialAd() {
    /**
     * Set by loadVastAd before parsing; prepareVideoAd creates a fresh VastLoader when it is still
     * null, as on the cached-ad path where no parse ran.
     */
    internal var vastParser: VastLoader? = null
    /**
     * The first creative that has a linear part. It is set on the cached path, in loadVastAd and
     * again in prepareVideoAd, and showVideoAd reads it for duration, skip offset and ad
     * parameters.
     */
    internal var creative: Creative? = null
    internal var mediaFile: MediaFile? = null
    /**
     * Holds the first icon of the first creative that has icons, set in prepareVideoAd. Its
     * click-through, static resource, width, height and position feed the player.
     */
    internal var companionAd: CompanionAd? = null
    internal var privacyIconDisplay = false
    internal var bidResponse: BidResponse? = null
    internal var listener: CrackleRtbInterstitialAdListener? = null
    /**
     * Epoch seconds at which loading last completed; isAdValid measures age from here, and an
     * expired show resets it to 0.
     */
    internal var loadedAtSeconds = 0L
    internal var activityRef: WeakReference<Activity>? = null
    internal var fullScreenAdLoader: FullScreenAdLoader? = null
    /**
     * Stored by both load overloads; loadStaticAd needs it to build the loader, and show derives
     * the context label and code from it.
     */
    internal var context: Context? = null
    internal var coreConfigParams: JsonObject? = null
    internal var adContext: AdContext? = null
    internal var resolvedAd: ResolvedAd? = null
    internal var requireConfigParams = false

    internal var adUnitId = ""
    /**
     * Atomic because it is written from the background parse thread, the timeout task and IO
     * coroutines, and read on the caller's thread.
     */
    internal val isLoaded = AtomicBoolean(false)
    /**
     * Validity window in seconds, replaced by the bid's expiryTime whenever a bid is present and
     * gives one; otherwise the previous value is kept.
     */
    internal var expirySeconds = 3600
    internal val impressionTracked = AtomicBoolean(false)
    internal val clickTracked = AtomicBoolean(false)
    internal var impressionTracker = ""
    internal var adm = ""
    internal var demandPartner = ""
    /**
     * Chooses between showVideoAd and showStaticAd in show; each load path sets it before loading.
     */
    internal val isVideoAd = AtomicBoolean(true)
    internal var localVideoUrl = ""
    internal var localIconUrl = ""
    internal var simidCreativeUrl = ""
    internal var iconStaticResourceUrl = ""
    /**
     * Built once from Build fields at construction and used only in the VAST parse failure logs.
     */
    internal val deviceInfo =
        " Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: ${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: ${Build.VERSION.RELEASE} ".trimIndent()
    /**
     * Starts from the AdConstants default; the cached-bid path replaces it with the bid's
     * renderingParams text, or the fallback when the bid has none.
     */
    internal var renderingParams = AdConstants.defaultRenderingParams()
    internal val configKey: Preferences.Key<String> = stringPreferencesKey("fs_config")
    internal val podSequence = "-2"
    internal val placementType = 3
    /**
     * These playhead strings and podSequence and placementType are copied into a fresh AdContext
     * each time prepareVideoAd runs.
     */
    internal var adPlayhead = "-1"
    internal var contentPlayhead = "-1"
    internal var mediaPlayhead = "-1"
    internal val adClosed = AtomicBoolean(false)
    /**
     * Progress tracking lists grouped by an Int key, rebuilt by prepareVideoAd from ad-level and
     * linear-level PROGRESS events together with the parsed duration.
     */
    internal var progressEvents: Map<Int, List<String>> = emptyMap()
    internal var companions: List<Companion> = emptyList()
    internal var trackerSignature = ""
    internal val startTracked = AtomicBoolean(false)
    internal val firstQuartileTracked = AtomicBoolean(false)
    internal val midpointTracked = AtomicBoolean(false)
    internal val thirdQuartileTracked = AtomicBoolean(false)
    internal val localVideoUsed = AtomicBoolean(false)
    internal var contextLabel = ""
    internal var contextCode = -1
    internal var vastParsingStatus = 1
    /**
     * Code 2 is set only by the parse timeout, and it makes showVideoAd start
     * ShowFullScreenVideoIMA. Together with vastParsingStatus it is rendered by name in the error
     * logs.
     */
    internal var renderingMethod = 1
    internal val completeTracked = AtomicBoolean(false)
    /**
     * Set to 2 by loadStaticAd and to 3 or 4 by prepareVideoAd; 4 sends showVideoAd to the VPAID
     * activity unless renderingMethod is 2.
     */
    internal var videoPlayerType = 1

    // What the trackers keep while the ad is shown: VAST macro values and once-per-ad flags.
    internal var playerState = ""
    internal var playerSize = ""
    internal var clickPosition = "-1"
    internal val companionViewFired = AtomicBoolean(false)
    internal val impressionFired = AtomicBoolean(false)
    internal val companionClickFired = AtomicBoolean(false)
    internal val displayFailed = AtomicBoolean(false)
    /** Set once MediaCacheTask has the video in the cache folder. */
    internal val assetDownloaded = AtomicBoolean(false)

    /**
     * The constructor to use for the floor-price load, which needs a non-empty adUnitId.
     */
    constructor(adUnitId: String, requireConfigParams: Boolean) : this() {
        this.adUnitId = adUnitId
        this.requireConfigParams = requireConfigParams
    }

    /**
     * Checks only the loaded flag, not the expiry window; isAdValid checks both.
     */
    fun isReady(): Boolean = isLoaded.get()

    /** What hears the player's events while this ad is shown. */
    internal open fun eventTracker(): AdEventListener = CrackleAdEventTracker(this)

    /**
     * Loads caller-supplied markup without checking SDK initialisation or the cache. A still-valid
     * ad short-circuits with a success that carries price 1.0. Markup beginning exactly with
     * "<VAST" or "<?xml" takes the video path; anything else, including empty markup or markup
     * with leading whitespace, takes the static path.
     */
    fun load(context: Context, adm: String) {
        try {
            if (!isAdValid()) {
                this.context = context
                this.adm = adm
                if (adm.startsWith("<VAST") || adm.startsWith("<?xml")) {
                    isVideoAd.set(true)
                    loadVastAd()
                } else {
                    isVideoAd.set(false)
                    loadStaticAd()
                }
            } else {
                listener?.onAdLoadSucceeded(AdDataFullScreen(1.0, "USD", coreConfigParams))
            }
        } catch (e: Throwable) {
            // Anything thrown synchronously becomes error 900. Failures inside the background
            // parse are handled in loadVastAd instead.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"), coreConfigParams)
        }
    }

    /**
     * Checks run in order: a still-valid ad reports success with its bid price, then an
     * uninitialised SDK fails with -1, then an empty ad unit fails. Only after those does the
     * cache get consulted.
     */
    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {
            if (isAdValid()) {
                listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams))
                return
            }
            if (!CrackleRtbSdk.isInitialized.get()) {
                listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"), coreConfigParams)
                return
            }
            if (adUnitId.isEmpty()) {
                listener?.onAdLoadFailed(AdErrors.emptyAdUnitId, coreConfigParams)
                return
            }
            this.context = context
            // Captured once, so every head examined across retries is compared with the same
            // instant.
            val now = System.currentTimeMillis()
            // Uses the first unexpired cached bid that meets the floor, otherwise requests a new bid.
            while (true) {
                var cache: AdCacheQueue
                var entry: CacheEntry? = null
                var bid: BidResponse? = null
                var popError: Throwable? = null
                // Drops expired heads one at a time until the head is unexpired or the cache is
                // empty. For example, heads expiring at now-10, now-5 and now+60 cause two pops,
                // then the third is examined.
                do {
                    cache = AdUtils.interstitialCache
                    var expired = false
                    if (cache.size() > 0) {
                        try {
                            val candidate = cache.peek()
                            if (candidate != null) {
                                if (now > candidate.expiresAt) {
                                    cache.pop()
                                    expired = true
                                } else {
                                    // An unexpired entry is expected to carry a bidResponse. A
                                    // null one throws here and is handled as a pop error, which
                                    // drops the head.
                                    val candidateBid = candidate.bidResponse!!
                                    // A missing price counts as 0.0. A head below the floor stays
                                    // in the cache; with floor 1.5 and head price 1.2, entry stays
                                    // null and a new bid is requested below.
                                    if ((candidateBid.price ?: 0.0) >= floorPrice) {
                                        entry = candidate
                                        bid = candidateBid
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            popError = e
                            cache.pop()
                        }
                    }
                } while (expired)

                if (popError == null) {
                    if (entry == null || bid == null) {
                        // An empty cache or a below-floor head starts CacheLoadTask on the IO
                        // scope and returns; this method itself calls no listener on this path.
                        ThreadManager.sdkIOScope.launch {
                            CacheLoadTask(context, this@CrackleRtbInterstitialAd, floorPrice).execute()
                        }
                        return
                    }
                    try {
                        demandPartner = bid.demandPartner ?: ""
                        val bidImpressionTracker = bid.impressionTracker
                        impressionTracker =
                            (if (bidImpressionTracker != null) AdUtils.resolveTracker(bidImpressionTracker) else null).toString()
                        AdEventLogger.logEnabled.set(bid.logEnabled == 1)
                        // The head is removed only after it has been chosen, so the cache holds it
                        // until its bid is being applied.
                        cache.pop()
                        adm = bid.adm ?: ""
                        bidResponse = bid
                        coreConfigParams = bid.coreConfigParams
                        renderingParams = bidResponse?.renderingParams?.toString() ?: AdConstants.fallbackRenderingParams
                        adm = bidResponse?.adm ?: ""
                        AdEventLogger.logEnabled.set(bidResponse?.logEnabled == 1)
                        demandPartner = bidResponse?.demandPartner ?: ""
                        // With no impression tracker on the bid, resolveTracker is given an empty
                        // string.
                        impressionTracker = AdUtils.resolveTracker(bidResponse?.impressionTracker ?: "")
                        privacyIconDisplay = bidResponse?.privacyIconDisplay ?: false
                        // A cached entry that already holds a parsed ad skips VAST parsing: it is
                        // marked as parsed, rendered without IMA, and goes straight to
                        // prepareVideoAd.
                        val cachedAd = entry.resolvedAd
                        if (cachedAd != null) {
                            isVideoAd.set(true)
                            resolvedAd = cachedAd
                            vastParsingStatus = 5
                            renderingMethod = 1
                            creative = cachedAd.adContent
                                ?.creatives
                                ?.items
                                ?.firstOrNull { it.linear != null }
                            prepareVideoAd()
                            return
                        }
                        // When the bid names a creativeType, "VAST" selects video and any other
                        // value selects static. Only bids without a type fall back to checking how
                        // the markup begins.
                        if (bid.creativeType != null) {
                            if (bid.creativeType == "VAST") {
                                isVideoAd.set(true)
                                loadVastAd()
                            } else {
                                isVideoAd.set(false)
                                loadStaticAd()
                            }
                            return
                        }
                        if (bid.adm?.startsWith("<VAST") == true || bid.adm?.startsWith("<?xml") == true) {
                            isVideoAd.set(true)
                            loadVastAd()
                        } else {
                            isVideoAd.set(false)
                            loadStaticAd()
                        }
                        return
                    } catch (e: Throwable) {
                        // The error is kept so the shared log call below records it, after which
                        // the outer loop runs another lookup.
                        popError = e
                    }
                }
                // Any error while reading or applying the head is logged, and the lookup starts
                // over from the next head.
                AdEventLogger.log(
                    impressionTracker,
                    "Sdk Ver: 2.2.32  Adm is $adm   Error is Issue popping from intl cache list ${popError?.message} ",
                    demandPartner
                )
            }
        } catch (e: Throwable) {
            // Reached only by errors outside the per-head handling, such as the SDK or ad-unit
            // checks or the CacheLoadTask launch; the listener gets error 900.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"), coreConfigParams)
            val stackTrace = e.stackTrace.joinToString("\n")
            AdEventLogger.log(
                impressionTracker,
                "Sdk Ver: 2.2.32 Request Generation Error Time is : ${System.currentTimeMillis()} stackTrace is $stackTrace  and message is ${e.localizedMessage}",
                demandPartner
            )
        }
    }

    fun setListener(listener: CrackleRtbInterstitialAdListener) {
        try {
            this.listener = listener
        } catch (_: Throwable) {}
    }

    fun show(activity: Activity) {
        try {
            // Label and code are taken from the context stored at load time; with no stored
            // context they become "" and -1.
            contextLabel = context?.let { AdContextHelper.contextLabel(it) } ?: ""
            contextCode = context?.let { AdContextHelper.contextCode(it) } ?: -1
            if (isVideoAd.get()) showVideoAd(activity) else showStaticAd(activity)
        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay("Unknown Error")
            AdEventLogger.log(
                impressionTracker,
                "Sdk Ver: 2.2.32 Unknown Error Intl Time is : ${System.currentTimeMillis()}    ${e.message}\nAdm is \n $adm\n",
                demandPartner
            )
        }
    }

    /**
     * Validates expiry on the caller's thread, then shows on the main thread with the event
     * tracker attached to the loader. If loading had no context, the loader is null and neither
     * show nor any callback happens.
     */
    private fun showStaticAd(activity: Activity) {
        try {
            if (isAdValid()) {
                activityRef = WeakReference(activity)
                ThreadManager.runOnMainThread {
                    try {
                        val loader = fullScreenAdLoader
                        loader?.listener = eventTracker()
                        loader?.show(activity)
                    } catch (e: Throwable) {
                        val stackTrace = e.stackTrace.joinToString("\n")
                        AdEventLogger.log(
                            impressionTracker,
                            "Sdk Ver: 2.2.32 FS Static Act Creation Error Time is : ${System.currentTimeMillis()} Trace is $stackTrace, and message is ${e.message}",
                            demandPartner
                        )
                    }
                }
            } else {
                // Clearing both fields makes isReady false and stops a later load from
                // short-circuiting on this expired ad.
                isLoaded.set(false)
                loadedAtSeconds = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                AdEventLogger.log(impressionTracker, "Sdk Ver: 2.2.32 Ad Expired Error Time is : ${System.currentTimeMillis()}", demandPartner)
            }
        } catch (e: Throwable) {
            val stackTrace = e.stackTrace.joinToString("\n")
            AdEventLogger.log(
                impressionTracker,
                "Sdk Ver: 2.2.32 FS Static Start Error Time is : ${System.currentTimeMillis()} Trace is $stackTrace and message is ${e.message}",
                demandPartner
            )
        }
    }

    /**
     * Runs synchronously. The ad is marked loaded and success is reported as soon as the loader
     * object exists; nothing here waits for the markup to render.
     */
    internal fun loadStaticAd() {
        try {
            val currentContext = context
            fullScreenAdLoader = if (currentContext != null) {
                FullScreenAdLoader(currentContext, adm, renderingParams, privacyIconDisplay)
            } else {
                null
            }
            isLoaded.set(true)
            loadedAtSeconds = System.currentTimeMillis() / 1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            videoPlayerType = 2
            listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams))
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(1001, e.message.toString()), coreConfigParams)
            AdEventLogger.log(
                impressionTracker,
                "Sdk Ver: 2.2.32  Time is : ${System.currentTimeMillis()}\nAdm is \n $adm\nError Is: ${e.message}",
                demandPartner
            )
        }
    }

    internal fun loadVastAd() {
        // Shared by the timer and the parser; whichever flips it first owns the outcome, and the
        // other side backs off.
        val timedOut = AtomicBoolean(false)
        ThreadManager.runBackgroundTask {
            // If parsing takes longer than 5 seconds the ad is reported as loaded for IMA rendering.
            val timeoutTask =
                ThreadManager.runScheduledTask(
                    {
                        // The timer path marks the ad loaded with renderingMethod 2. showVideoAd
                        // then uses the IMA activity and passes the raw markup through
                        // PlayerConfig.extraConfig rather than parsed media.
                        if (timedOut.compareAndSet(false, true)) {
                            try {
                                isLoaded.set(true)
                                renderingMethod = 2
                                loadedAtSeconds = System.currentTimeMillis() / 1000
                                expirySeconds = bidResponse?.expiryTime ?: expirySeconds
                                listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams))
                            } catch (e: Throwable) {
                                val stackTrace = e.stackTrace.joinToString("\n")
                                AdEventLogger.log(
                                    impressionTracker,
                                    "Sdk Ver: 2.2.32 IMA Video Load Error vastParsingStatus is ${VastParsingStatus.nameOf(vastParsingStatus)} and rendering method is ${RenderingMethod.nameOf(renderingMethod)} StackTrace is $stackTrace  and message is ${e.localizedMessage}",
                                    demandPartner
                                )
                            }
                        }
                    },
                    5000L,
                    TimeUnit.MILLISECONDS,
                )
            try {
                val parser = VastLoader()
                vastParser = parser
                val result = parser.parse(adm)
                // True only if the parser finished before the timer fired.
                val parsedFirst = timedOut.compareAndSet(false, true)
                // Cancelled without interrupting. Even if the timer fires anyway, its
                // compareAndSet fails and it does nothing.
                if (parsedFirst) timeoutTask?.cancel(false)
                if (parsedFirst) {
                    val ad = result.ads.firstOrNull()
                    resolvedAd = ad
                    creative = ad?.adContent?.creatives?.items?.firstOrNull { it.linear != null }
                    val creatives = resolvedAd?.adContent?.creatives?.items
                    // Prepares the video only when the first linear creative has a mediaFiles
                    // block. A creatives list that is present but empty falls through to the
                    // failure report.
                    if ((creatives == null || creatives.isNotEmpty()) && creative?.linear?.mediaFiles != null) {
                        vastParsingStatus = 5
                        renderingMethod = 1
                        prepareVideoAd()
                        return@runBackgroundTask
                    }
                    // Reports a load failure with parsing status 4 and logs the parse issue and
                    // ad-blocker status along with the markup.
                    vastParsingStatus = 4
                    listener?.onAdLoadFailed(AdError(100, "Vast Parsing Timeout Error"), coreConfigParams)
                    AdEventLogger.log(
                        impressionTracker,
                        "Sdk Ver: 2.2.32 Vast Parsing Failed ErrorDevice Info is $deviceInfo  AdBlocker Status: ${AdUtils.adBlockerStatus} and adBlockerErr info is ${AdUtils.adBlockerError} Issue is ${result.issue}  Adm is $adm",
                        demandPartner
                    )
                    return@runBackgroundTask
                }
                // Late parse: the timer has already reported success, so only resolvedAd is stored
                // here. A failed late parse is logged but the listener is not called again.
                val ad = result.ads.firstOrNull()
                resolvedAd = ad
                val linearCreative = ad?.adContent?.creatives?.items?.firstOrNull { it.linear != null }
                val creatives = resolvedAd?.adContent?.creatives?.items
                if ((creatives == null || creatives.isNotEmpty()) && linearCreative?.linear?.mediaFiles != null) {
                    return@runBackgroundTask
                }
                AdEventLogger.log(
                    impressionTracker,
                    "Sdk Ver: 2.2.32 Vast Parsing Issue After Pub Cb ErrorDevice Info is $deviceInfo  AdBlocker Status: ${AdUtils.adBlockerStatus} and adBlockerErr info is ${AdUtils.adBlockerError} Issue is ${result.issue}  Adm is $adm",
                    demandPartner
                )
            } catch (e: Throwable) {
                val stackTrace = e.stackTrace.joinToString("\n")
                AdEventLogger.log(
                    impressionTracker,
                    "Sdk Ver: 2.2.32 Video Parsing Error vastParsingStatus is ${VastParsingStatus.nameOf(vastParsingStatus)} and rendering method is ${RenderingMethod.nameOf(renderingMethod)} Time is : ${System.currentTimeMillis()} stackTrace is $stackTrace  and message is ${e.localizedMessage}",
                    demandPartner
                )
            }
        }
    }

    /**
     * Turns resolvedAd into playable state and reports load success at the end; any throw along
     * the way becomes AdErrors.videoCacheError.
     */
    internal fun prepareVideoAd() {
        var simidUrl = ""
        try {
            isLoaded.set(true)
            if (vastParser == null) vastParser = VastLoader()
            val macros = AdContext()
            adContext = macros
            macros.podSequence = podSequence
            macros.placementType = placementType
            adContext?.adPlayhead = adPlayhead
            adContext?.contentPlayhead = contentPlayhead
            adContext?.mediaPlayhead = mediaPlayhead
            loadedAtSeconds = System.currentTimeMillis() / 1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            // Picked again from resolvedAd so the cached-ad and parsed paths end up with the same
            // creative.
            creative = resolvedAd?.adContent?.creatives?.items?.firstOrNull { it.linear != null }
            val extensionCreatives = resolvedAd?.companionsWithResource
            val iconCreative = resolvedAd?.creativesWithIcons?.firstOrNull()
            companionAd = iconCreative
                ?.linear
                ?.icons
                ?.firstOrNull()
            val mediaList = creative?.linear?.mediaFiles?.files
            // Maps each MIME type to its index in mimeTypePriority. Unknown types sort last, and
            // ties go to the lower bitrate first. With priority [X, Y], files (Y,800), (X,1200),
            // (X,600) and (Z,300) sort to (X,600), (X,1200), (Y,800), (Z,300).
            val priorityMap = AdConstants.mimeTypePriority.withIndex().associate { it.value to it.index }
            val sortedMedia = mediaList?.sortedWith(
                compareBy<MediaFile>({ priorityMap[it.type.orEmpty()] ?: Int.MAX_VALUE }, { it.bitrate })
            )
            mediaFile = sortedMedia?.firstOrNull()
            if (mediaFile?.url != "") {
                if (AdConstants.supportedVideoTypes.contains(mediaFile?.type ?: "")) {
                    val videoUrl = mediaFile?.url ?: ""
                    // The video is cached only above API 29; at or below that no copy is queued,
                    // and localVideoUrl keeps whatever it already held.
                    if (Build.VERSION.SDK_INT > 29) {
                        ThreadManager.sdkIOScope.launch {
                            MediaCacheTask(videoUrl, "video", this@CrackleRtbInterstitialAd).execute()
                        }
                    }
                }
            }
            // Prefer the icon's own static resource, then the first fallback image.
            iconStaticResourceUrl = companionAd?.staticResource?.url?.takeIf { it.isNotEmpty() }
                ?: companionAd?.clicks?.fallbackImages?.firstOrNull()?.staticResource?.url
                ?: ""
            // The icon is cached under the same API-level rule as the video.
            if (iconStaticResourceUrl != "") {
                val iconUrl = iconStaticResourceUrl
                if (Build.VERSION.SDK_INT > 29) {
                    ThreadManager.sdkIOScope.launch {
                        MediaCacheTask(iconUrl, "icon", this@CrackleRtbInterstitialAd).execute()
                    }
                }
            }
            // Universal ad ids joined with commas become the AdContext macro value, and the chosen
            // media URL becomes the asset URI.
            val universalAdIds = creative?.universalAdIds?.joinToString(",")
            adContext?.universalAdId = universalAdIds.toString()
            adContext?.assetUri = mediaFile?.url ?: ""
            // A missing duration, or one that parses to zero or less, becomes 5 before the
            // progress events are built.
            val duration = creative?.linear?.duration?.let { durationText ->
                AdUtils.parseDuration(durationText).takeIf { it > 0 }
            } ?: 5
            val adProgressEvents = resolvedAd?.trackingEvents?.filter { it.type == VastEventType.PROGRESS } ?: emptyList()
            val linearProgressEvents = creative?.linear?.trackingEvents?.filter { it.type == VastEventType.PROGRESS } ?: emptyList()
            progressEvents = AdUtils.buildProgressEvents(adProgressEvents, linearProgressEvents, duration)
            // Companion ads from every companion-bearing creative are flattened into one list,
            // which is also turned into the end-card JSON.
            val collectedExtensions = extensionCreatives?.flatMap { it.companionAds?.items ?: emptyList() } ?: emptyList()
            companions = collectedExtensions
            // Read by showVideoAd, which hands it to PlayerConfig.endCardsJson on the non-IMA
            // path.
            trackerSignature = AdUtils.buildEndCardsJson(collectedExtensions)
            val videoType = mediaFile?.type ?: ""
            // Takes the first interactive file whose apiFramework equals SIMID, ignoring case, and
            // whose URL is non-empty.
            val simidFile = creative?.linear?.mediaFiles?.interactiveFiles?.firstOrNull {
                it.apiFramework?.equals("SIMID", true) == true && it.url.isNotEmpty()
            }
            if (simidFile != null) {
                simidUrl = simidFile.url
            }
            simidCreativeUrl = simidUrl
            // JavaScript or VPAID media is played by the VPAID player.
            videoPlayerType = if (videoType.lowercase(Locale.ROOT) == "application/javascript" ||
                mediaFile?.apiFramework?.lowercase(Locale.ROOT) == "vpaid" ||
                videoType.lowercase(Locale.ROOT) == "application/x-javascript" ||
                videoType.lowercase(Locale.ROOT) == "text/javascript"
            ) {
                4
            } else {
                3
            }
            // Success is reported while the video and icon caching coroutines may still be
            // running, so localVideoUrl can still be empty at show time.
            listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams))
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdErrors.videoCacheError, coreConfigParams)
            val stackTrace = e.stackTrace.joinToString("\n")
            AdEventLogger.log(
                impressionTracker,
                "Sdk Ver: 2.2.32 Video Cache Error vastParsingStatus is ${VastParsingStatus.nameOf(vastParsingStatus)} and rendering method is ${RenderingMethod.nameOf(renderingMethod)} Time is : ${System.currentTimeMillis()} stackTrace is $stackTrace  and message is ${e.localizedMessage}",
                demandPartner
            )
        }
    }

    internal fun clearCachedMedia(mediaType: String) {
        try {
            val path =
                when (mediaType) {
                    "video" -> localVideoUrl

                    "icon" -> localIconUrl

                    else -> return
                }
            if (path.startsWith("file://")) {
                val file = File(path.removePrefix("file://"))
                if (file.exists()) file.delete()
            }
            when (mediaType) {
                "video" -> localVideoUrl = ""

                "icon" -> localIconUrl = ""
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Validates expiry, then on the main thread picks the player activity, fills its extras and
     * sets PlayerConfig before starting it.
     */
    private fun showVideoAd(activity: Activity) {
        try {
            if (isAdValid()) {
                activityRef = WeakReference(activity)
                ThreadManager.runOnMainThread {
                    try {
                        // renderingMethod 2 is checked first, so a timed-out parse always uses the
                        // IMA activity whatever videoPlayerType holds.
                        val intent = if (renderingMethod == 2) {
                            Intent(activity, ShowFullScreenVideoIMA::class.java)
                        } else if (videoPlayerType == 4) {
                            Intent(activity, ShowFullScreenVideoVPAID::class.java)
                        } else {
                            Intent(activity, ShowFullScreenVideo::class.java)
                        }
                        val duration = creative?.linear?.duration?.let { AdUtils.parseDuration(it) } ?: 5
                        val skipOffset = creative?.linear?.skipOffset
                        // The skip offset is resolved from the duration with 5 as the default, and
                        // a resolved 0 is raised to 5. Unlike prepareVideoAd, this duration is not
                        // filtered for positive values.
                        val offsetTime = AdUtils.resolveSkipOffset(duration, 5, skipOffset).let { if (it == 0) 5 else it }
                        val clickUrl = resolvedAd?.clickThrough() ?: ""
                        val iconClickUrl = companionAd?.clicks?.clickThrough ?: ""
                        val verifications = resolvedAd?.verifications
                        val vendors =
                            verifications?.map { it.vendor }
                                ?: emptyList()
                        val jsResources =
                            verifications?.flatMap { it.javaScriptResources }
                                ?.map { it.url }
                                ?: emptyList()
                        val params =
                            verifications?.map { it.parameters }
                                ?: emptyList()
                        intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
                        // The IMA branch passes only click and icon extras. The markup and
                        // rendering config go through PlayerConfig, which is shared static state
                        // and is overwritten by whichever ad shows next.
                        if (renderingMethod == 2) {
                            intent.putExtra("clickUrl", clickUrl)
                            intent.putExtra("iconStaticResourceUrl", iconStaticResourceUrl)
                            intent.putExtra("iconClickUrl", iconClickUrl)
                            intent.putExtra("localIconUrl", localIconUrl)
                            PlayerConfig.extraConfig = adm.trimIndent()
                            val icon = companionAd
                            PlayerConfig.setConfig(renderingParams, icon?.width, icon?.height, icon?.xPosition, icon?.yPosition)
                        } else {
                            intent.putExtra("videoUrl", mediaFile?.url ?: "")
                            intent.putExtra("videoType", mediaFile?.type ?: "")
                            intent.putExtra("localVideoUrl", localVideoUrl)
                            intent.putExtra("offsetTime", offsetTime)
                            // Sent as -1f when the duration is missing or parses to zero or less.
                            intent.putExtra(
                                "vastDuration",
                                creative?.linear?.duration?.let { durationText ->
                                    AdUtils.parseDuration(durationText).takeIf { it > 0 }?.toFloat()
                                } ?: -1f,
                            )
                            intent.putExtra("clickUrl", clickUrl)
                            intent.putExtra("iconStaticResourceUrl", iconStaticResourceUrl)
                            intent.putExtra("iconClickUrl", iconClickUrl)
                            intent.putExtra("localIconUrl", localIconUrl)
                            intent.putExtra("adCreativeData", creative?.linear?.adParameters?.value ?: "")
                            // Falls back to 500 when no media file was chosen.
                            intent.putExtra("adBitrate", mediaFile?.bitrate ?: 500)
                            intent.putExtra("isSimid", videoPlayerType == 5)
                            intent.putExtra("simidCreativeUrl", simidCreativeUrl)
                            // Vendors and parameters give one entry per verification, but the
                            // JavaScript URLs are flattened across all verifications, so the three
                            // lists need not line up by index.
                            intent.putStringArrayListExtra(
                                "vendorList",
                                ArrayList(
                                    vendors,
                                ),
                            )
                            intent.putStringArrayListExtra(
                                "jsResourceList",
                                ArrayList(
                                    jsResources,
                                ),
                            )
                            intent.putStringArrayListExtra(
                                "paramsList",
                                ArrayList(
                                    params,
                                ),
                            )
                            // Records that a cached local copy was handed to the player.
                            if (localVideoUrl != "") localVideoUsed.set(true)
                            PlayerConfig.endCardsJson = trackerSignature
                            val icon = companionAd
                            PlayerConfig.setConfig(renderingParams, icon?.width, icon?.height, icon?.xPosition, icon?.yPosition)
                        }
                        // Set before startActivity so the new activity finds the tracker when it
                        // starts.
                        PlayerConfig.listener = eventTracker()
                        activity.startActivity(intent)
                    } catch (e: Throwable) {
                        val stackTrace = e.stackTrace.joinToString("\n")
                        AdEventLogger.log(
                            impressionTracker,
                            "Sdk Ver: 2.2.32 FS Video Act Creation Error vastParsingStatus is ${VastParsingStatus.nameOf(vastParsingStatus)} and rendering method is ${RenderingMethod.nameOf(renderingMethod)} Time is : ${System.currentTimeMillis()} stackTrace is $stackTrace  and message is ${e.localizedMessage}",
                            demandPartner
                        )
                    }
                }
            } else {
                // Same expiry reset and callback as the static path.
                isLoaded.set(false)
                loadedAtSeconds = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                AdEventLogger.log(impressionTracker, "Sdk Ver: 2.2.32 Ad Expired Error Time is : ${System.currentTimeMillis()}", demandPartner)
            }
        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay(e.message ?: "")
            AdEventLogger.log(
                impressionTracker,
                "Sdk Ver: 2.2.32 FS Video Start Error vastParsingStatus is ${VastParsingStatus.nameOf(vastParsingStatus)} and rendering method is ${RenderingMethod.nameOf(renderingMethod)} Time is : ${System.currentTimeMillis()}\nAdm is \n $adm\nError Is: ${e.message}",
                demandPartner
            )
        }
    }

    /**
     * Valid means loaded and younger than expirySeconds. Loaded at 1000 s with expiry 3600, it is
     * valid through second 4599 and invalid from 4600.
     */
    fun isAdValid(): Boolean = try {
        isLoaded.get() &&
            (System.currentTimeMillis() / 1000 - loadedAtSeconds) < expirySeconds
    } catch (_: Throwable) {
        false
    }

    /**
     * Substring checks run in order and the first match wins, so "a.webm?x=.mp4" gives "webm".
     * Without a known extension, "video" maps to mp4, "icon" and "endCard" map to png, and
     * anything else maps to "dat".
     */
    internal fun resolveFileExtension(mediaUrl: String, mediaType: String): String =
        try {
            when {
                mediaUrl.contains(".webm") -> "webm"
                mediaUrl.contains(".mp4") -> "mp4"
                mediaUrl.contains(".3gp") || mediaUrl.contains(".3gpp") -> "3gp"
                mediaUrl.contains(".jpg") ||
                    mediaUrl.contains(".jpeg") -> "jpg"
                mediaUrl.contains(".png") -> "png"
                mediaUrl.contains(".gif") -> "gif"
                mediaUrl.contains(".svg") -> "svg"
                mediaType == "video" -> "mp4"
                mediaType == "icon" || mediaType == "endCard" -> "png"
                else -> "dat"
            }
        } catch (e: Throwable) {
            "dat"
        }
}
