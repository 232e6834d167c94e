/*
 * Turns VAST ad markup into a list of resolved ads, following wrapper chains over HTTP and
 * recording every parse item, warning and failure in a caller-visible log list. resolveAdm parses
 * the markup and hands the result to resolveAds, which calls resolveAd for each ad. resolveAd
 * returns inline ads directly. For a wrapper, it fetches the tag URI through fetchWithTimeout,
 * parses the response, recurses on its first ad and folds the wrapper's content in with
 * mergeWrapper. The log list, the AdContext and the optional cancellation flag are threaded
 * through every call, and one instance's errorTracker receives all error-URL reports.
 */
package tech.jalvalor.cracklertbsdk.vast4

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

/**
 * Holds the settings for the wrapper fetches: the device fields only add request headers when
 * deviceInfoEnabled is true, and maxWrapperDepth bounds how many wrappers one chain may follow.
 */
class VastLoader(
    private val deviceInfoEnabled: Boolean = false,
    private val deviceIp: String? = null,
    private val deviceUserAgent: String? = null,
    private val maxWrapperDepth: Int = 5
) {
    /**
     * Shared by the top-level parse and by every wrapper response parse.
     */
    private val vastParser = VastParser()
    /**
     * Receives the wrapper error URLs with the error code and the AdContext whenever a wrapper is
     * rejected or fails to load.
     */
    val errorTracker = ErrorTracker()
    /**
     * Used as both the connect and read timeout of each HTTP attempt, and doubled to 30000 ms as
     * the overall wait in fetchWithTimeout.
     */
    private val timeoutMillis = 15000

    // region ----- Public API -----

    @Suppress("unused")
    fun resolveAdm(adm: String): VastParseResult {
        // A new context and log are made per call, so results from separate calls never share
        // state.
        val context = AdContext()
        val log = ArrayList<Any>()
        val ads = try {
            // No cancellation flag is passed here, so this path runs to completion unless an ad
            // fails.
            resolveAds(vastParser.parse(adm, null), context, log, null)
        } catch (t: Throwable) {
            // Any throwable from parsing or resolving ends the whole call with an empty ad list,
            // and the failure is kept in the log instead of being thrown.
            log.add(GenericAdError("adm", t))
            emptyList()
        }
        return VastParseResult(ads = ads, log = log)
    }

    /**
     * Same result as resolveAdm.
     */
    fun parse(adm: String) = resolveAdm(adm)

    // endregion

    // region ----- Core algorithm -----

    /**
     * Top-level entry: resolves all ads from an item source.
     * Handles both [ParseSuccess] (unwraps into individual ads) and [ParseError].
     */
    fun resolveAds(
        source: VastItemSource,
        context: AdContext,
        log: ArrayList<Any>,
        cancelled: AtomicBoolean?
    ): List<ResolvedAd> {
        // A cancelled load returns before anything is logged, so the log stays untouched.
        if (cancelled?.get() == true) return emptyList()

        for (item in source.items) {
            // Parse items are logged before the source type is checked, so warnings reach the log
            // even when parsing failed.
            log.add(EventFactory.create(item, "adm"))
        }

        return when (source) {
            is ParseSuccess -> {
                // An empty ad list is logged but still falls through to return an empty result.
                if (source.vast.ads.isEmpty()) {
                    log.add(EmptyAdError("adm"))
                }
                val resolved = mutableListOf<ResolvedAd>()
                for (ad in source.vast.ads) {
                    try {
                        // Once cancelled, the remaining ads are skipped while the loop still walks
                        // the list.
                        if (cancelled?.get() == true) continue
                        val result = resolveAd(ad, context, depth = 0, log = log, cancelled = cancelled)
                        // NoAdError is logged only for an ad that has neither an inline nor a
                        // wrapper part. A failed wrapper returns null too, but it has already
                        // logged its own error.
                        if (result == null && ad.inLine == null && ad.wrapper == null) {
                            log.add(NoAdError(ad.id))
                        }
                        result
                    } catch (t: Throwable) {
                        // A failure in one ad is logged under its id and only drops that ad; later
                        // ads are still resolved.
                        log.add(AdLoadError(ad.id, t))
                        null
                    }?.let { resolved.add(it) }
                }
                resolved
            }

            is ParseError -> {
                // A parse error yields no ads; its error is converted into a log event tagged with
                // "adm", like the items above.
                log.add(EventFactory.create(source.error, "adm"))
                emptyList()
            }

            else -> emptyList()
        }
    }

    /**
     * Recursively resolves a single [VastAd], following wrapper chains.
     */
    fun resolveAd(
        vastAd: VastAd,
        context: AdContext,
        depth: Int,
        log: ArrayList<Any>,
        cancelled: AtomicBoolean?
    ): ResolvedAd? {
        // Inline: leaf node, return directly
        val inline = vastAd.inLine
        // Inline is checked first, so an ad carrying both inline and wrapper parts is treated as
        // inline and the wrapper is ignored.
        if (inline != null) {
            // Depth 0 is passed because inline content is the chain's leaf. The first list becomes
            // the tracked extensions, and the second is appended to the inline verifications.
            val (trackingExtensions, extensionVerifications) = ListPartitioner.partition(0, inline.extensions)
            // Only creatives with linear content are searched for icons, and only those with
            // companion ads for companions.
            val (iconsWithResource, iconsWithoutResource) = CreativePartitioner.partitionIcons(inline.creatives.filter { it.linear != null })
            val (companionsWithResource, companionsWithoutResource) = CreativePartitioner.partitionCompanions(inline.creatives.filter { it.companionAds != null })
            // The wrapper-only fields start empty, and clickThrough starts null, so every
            // enclosing mergeWrapper call can prepend its own content and supply a click-through.
            return ResolvedAd(
                vastAd = vastAd,
                inline = inline,
                collectedImpressions = inline.impressions,
                collectedErrorUrls = inline.errorUrls,
                collectedVerifications = inline.verifications + extensionVerifications,
                adVerifications = inline.adVerifications,
                clickThrough = null,
                wrapperLinearTrackingEvents = emptyList(),
                wrapperNonLinearTrackingEvents = emptyList(),
                wrapperCompanionTrackingEvents = emptyMap(),
                collectedExtensions = trackingExtensions,
                wrapperVideoClicks = emptyList(),
                companionsWithResource = companionsWithResource,
                companionsWithoutResource = companionsWithoutResource,
                iconsWithResource = iconsWithResource,
                iconsWithoutResource = iconsWithoutResource
            )
        }

        // Wrapper: need to follow the chain
        val wrapper = vastAd.wrapper
        // A cancelled load skips the wrapper entirely and ends at the final null return without
        // logging.
        if (wrapper != null && cancelled?.get() != true) {
            // Depth guard
            if (depth >= maxWrapperDepth) {
                // Depth starts at 0 for top-level ads, so with the default of 5 the wrappers at
                // depths 0 through 4 are followed. A wrapper reached at depth 5 is rejected, which
                // limits a chain to five wrappers before its inline ad.
                errorTracker.track(wrapper.errorUrls, 302, context)
                log.add(WrapperDepthError(maxWrapperDepth, wrapper.vastAdTagUri))
                return null
            }

            // URL validation
            if (wrapper.vastAdTagUri.isBlank()) {
                // A blank tag URI is rejected before any macro substitution or network work.
                errorTracker.track(wrapper.errorUrls, 301, context)
                log.add(MissingUrlError(vastAd.id))
                return null
            }

            // Macro substitution on wrapper URL (continue with unsubstituted URL on failure)
            val url = try {
                // Macros are filled from the shared AdContext. If substitution throws, the failure
                // is logged and the raw tag URI is fetched instead.
                MacroSubstituter.substitute(wrapper.vastAdTagUri, MacroSubstituter.buildMacros(context))
            } catch (e: Throwable) {
                log.add(GenericAdError("macro-substitution:${wrapper.vastAdTagUri}", e))
                wrapper.vastAdTagUri
            }

            // Follow wrapper URL
            try {
                // Checked again here because macro substitution ran after the earlier cancellation
                // check.
                if (cancelled?.get() == true) return null
                // Blocks until a stream arrives, the 30-second overall wait runs out, or
                // cancellation is seen; every failure surfaces as an exception handled by the
                // catch blocks below.
                val stream = fetchWithTimeout(url, cancelled)
                val subSource = vastParser.parse(stream, cancelled)
                for (item in subSource.items) {
                    // Items from a wrapper response are tagged with the URL they came from rather
                    // than "adm".
                    log.add(EventFactory.create(item, url))
                }
                when (subSource) {
                    is ParseSuccess -> {
                        // Take the first ad from the wrapper response
                        if (subSource.vast.ads.isEmpty()) {
                            // An empty wrapper response reports 303 to this wrapper's error URLs,
                            // unlike the 301 used for load and parse failures.
                            errorTracker.track(wrapper.errorUrls, 303, context)
                            log.add(EmptyAdError(url))
                            return null
                        }
                        // Any further ads in the wrapper response are ignored.
                        val subAd = subSource.vast.ads.first()
                        try {
                            // The inner call handles its own depth check, error tracking and
                            // logging, so a null result here only adds a WrapperFailedError
                            // without a cause.
                            val resolved = resolveAd(subAd, context, depth + 1, log, cancelled)
                            if (resolved == null) {
                                log.add(WrapperFailedError(url, depth + 1, null))
                                return null
                            }
                            // Merge wrapper into resolved
                            return mergeWrapper(wrapper, resolved, depth + 1)
                        } catch (e: VastException) {
                            // A VastException from the inner call is reported as a 301 on this
                            // wrapper's error URLs, with the exception's request details copied
                            // into the log entry.
                            errorTracker.track(wrapper.errorUrls, 301, context)
                            log.add(
                                WrapperLoadError(
                                    e.receivedUrl,
                                    e.responseCode,
                                    e.cause,
                                    e.responseMessage,
                                    e.responseBody,
                                    e.resolvedIps,
                                    e.stage,
                                    e.attempt
                                )
                            )
                            return null
                        } catch (t: Throwable) {
                            errorTracker.track(wrapper.errorUrls, 301, context)
                            log.add(WrapperFailedError(url, depth + 1, t))
                            return null
                        }
                    }

                    is ParseError -> {
                        // An unparseable wrapper response is reported as 301 and ends this chain.
                        errorTracker.track(wrapper.errorUrls, 301, context)
                        log.add(EventFactory.create(subSource.error, url))
                        return null
                    }
                }
            } catch (e: VastException) {
                // Fetch failures from fetchWithTimeout arrive here, carrying the stage, response
                // code, resolved IPs and attempt number gathered in openStream.
                errorTracker.track(wrapper.errorUrls, 301, context)
                log.add(
                    WrapperLoadError(
                        e.receivedUrl,
                        e.responseCode,
                        e.cause,
                        e.responseMessage,
                        e.responseBody,
                        e.resolvedIps,
                        e.stage,
                        e.attempt
                    )
                )
                return null
            } catch (t: Throwable) {
                errorTracker.track(wrapper.errorUrls, 301, context)
                log.add(WrapperFailedError(url, depth + 1, t))
                return null
            }
        }
        // Reached when the ad has no inline or wrapper part, or when the load was cancelled.
        return null
    }

    // endregion

    // region ----- Wrapper merge -----

    /**
     * Merges a [WrapperAd]'s content into an already-resolved [ResolvedAd].
     * Item ordering: wrapper items first, then resolved items (inner items appended after).
     *
     * [depth] is the wrapper nesting level: 1 for top-level, 2 for nested, etc.
     */
    fun mergeWrapper(wrapper: WrapperAd, resolved: ResolvedAd, depth: Int): ResolvedAd {
        // Content from wrapper
        val wrapperClickThrough = wrapper.creatives.firstNotNullOfOrNull { creative ->
            creative.linear?.videoClicks?.clickThrough
                ?: creative.companionAds?.companions?.firstNotNullOfOrNull { companion ->
                    companion.companionClickThrough?.let { Tracker(null, it) }
                }
        }
        // Tracking events from every creative of this wrapper are flattened in creative order.
        val wrapperLinearTrackingEvents = wrapper.creatives.flatMap { it.linear?.trackingEvents.orEmpty() }
        val wrapperNonLinearTrackingEvents = wrapper.creatives.flatMap { it.nonLinearAds?.trackingEvents.orEmpty() }
        val wrapperVideoClicks = wrapper.creatives.mapNotNull { it.linear?.videoClicks }
        // The depth is passed to the partitioner so wrapper extensions can be told apart from the
        // inline ones, which use depth 0.
        val (wrapperExtensions, wrapperExtensionVerifications) = ListPartitioner.partition(depth, wrapper.extensions)
        val wrapperCompanionAds = wrapper.creatives.mapNotNull { it.companionAds }
        // Only companions that have tracking events are grouped by id. Events from companions
        // sharing an id are concatenated in their order of appearance.
        val wrapperCompanionTrackers =
            wrapperCompanionAds.flatMap { it.companions.filter { companion -> companion.trackingEvents.isNotEmpty() } }
                .groupBy { it.id }
                .mapValues { (_, group) -> group.flatMap { it.trackingEvents } }
        // Merge companion tracking events from wrapper and resolved
        val mergedCompanionTrackingEvents = buildMap {
            // Wrapper lists go first, and the inner lists for the same companion id are appended
            // after them. For example, wrapper {c1:[a]} and inner {c1:[b], c2:[c]} give {c1:[a,b],
            // c2:[c]}.
            putAll(wrapperCompanionTrackers)
            for ((companionId, resolvedEvents) in resolved.wrapperCompanionTrackingEvents) {
                val existing = get(companionId)
                put(companionId, if (existing != null) existing + resolvedEvents else resolvedEvents)
            }
        }

        // Wrapper creatives with companion ads and with linear content
        val wrapperCompanionCreatives = wrapper.creatives.filter { it.companionAds != null }
        val wrapperLinearCreatives = wrapper.creatives.filter { it.linear != null }

        val (wrapperIconsWithResource, wrapperIconsWithoutResource) = CreativePartitioner.partitionIcons(wrapperLinearCreatives)
        val (wrapperCompanionsWithResource, wrapperCompanionsWithoutResource) = CreativePartitioner.partitionCompanions(wrapperCompanionCreatives)
        // List fields put this wrapper's entries before the inner ones, so the outermost wrapper
        // comes first. The single-value fields keep the inner value and fall back to the
        // wrapper's. For a chain W1 → W2 → inline, the inline clickThrough is null, so W2's is
        // taken, and W1's is used only when W2 has none.
        return ResolvedAd(
            vastAd = resolved.vastAd,
            inline = resolved.inline,
            collectedImpressions = wrapper.impressions + resolved.collectedImpressions,
            collectedErrorUrls = wrapper.errorUrls + resolved.collectedErrorUrls,
            collectedVerifications = wrapper.verifications + wrapperExtensionVerifications + resolved.collectedVerifications,
            adVerifications = resolved.adVerifications ?: wrapper.adVerifications,
            clickThrough = resolved.clickThrough ?: wrapperClickThrough,
            wrapperLinearTrackingEvents = wrapperLinearTrackingEvents + resolved.wrapperLinearTrackingEvents,
            wrapperNonLinearTrackingEvents = wrapperNonLinearTrackingEvents + resolved.wrapperNonLinearTrackingEvents,
            wrapperCompanionTrackingEvents = mergedCompanionTrackingEvents,
            collectedExtensions = wrapperExtensions + resolved.collectedExtensions,
            wrapperVideoClicks = wrapperVideoClicks + resolved.wrapperVideoClicks,
            companionsWithResource = wrapperCompanionsWithResource + resolved.companionsWithResource,
            companionsWithoutResource = wrapperCompanionsWithoutResource + resolved.companionsWithoutResource,
            iconsWithResource = wrapperIconsWithResource + resolved.iconsWithResource,
            iconsWithoutResource = wrapperIconsWithoutResource + resolved.iconsWithoutResource,
        )
    }

    // endregion

    fun fetchWithTimeout(urlString: String, cancelled: AtomicBoolean?): InputStream {
        // The trimmed URL is the one fetched and reported in later errors, while a validation
        // error reports the URL as received.
        val trimmedUrl = urlString.trim()
        val validationError = when {
            trimmedUrl.isBlank() -> IllegalArgumentException("Blank URL")
            else -> null
        }
        if (validationError != null) {
            throw VastException(urlString, null, validationError, stage = "validate")
        }

        // Every attempt completes this one future. The first completion wins, and later complete
        // calls have no effect on it.
        val stream = CompletableFuture<InputStream>()
        // Repeated fetch attempts all report into the shared result future
        val repeatedAttempt = ThreadManager.runRepeatingTaskUntil(
            0L,
            5000L,
            TimeUnit.MILLISECONDS,
            3,
            { stream.isDone },
            { attempt ->
                if (cancelled?.get() == true) {
                    // A cancelled flag fails the future with a cancelled-stage VastException, so
                    // the waiting caller stops without opening a connection.
                    stream.completeExceptionally(
                        VastException(
                            receivedUrl = trimmedUrl,
                            responseCode = null,
                            cause = CancellationException("VAST load cancelled"),
                            stage = "cancelled",
                            attempt = attempt
                        )
                    )
                    return@runRepeatingTaskUntil
                }
                try {
                    stream.complete(openStream(urlString = trimmedUrl, attempt))
                } catch (e: VastException) {
                    // A VastException before attempt 3 leaves the future open, so a later run of
                    // this task can retry. From the third attempt on, the failure is final. Any
                    // other throwable fails the future at once.
                    if (attempt >= 3)
                        stream.completeExceptionally(e)
                } catch (t: Throwable) {
                    stream.completeExceptionally(t)
                }
            }
        )
        return try {
            // The overall wait is twice the per-connection timeout: 15000 × 2 = 30000 ms.
            awaitStream(stream, trimmedUrl, timeoutMillis.toLong() * 2, cancelled)
        } finally {
            // Stops any attempts still scheduled, whether the wait returned a stream or threw.
            // Passing false does not interrupt an attempt that is already running.
            repeatedAttempt?.cancel(false)
        }
    }

    fun awaitStream(
        future: CompletableFuture<InputStream>,
        urlString: String,
        timeout: Long,
        cancelled: AtomicBoolean?
    ): InputStream {
        // The deadline is fixed once, so the time spent in earlier polling windows counts against
        // the total.
        val deadlineMillis = System.currentTimeMillis() + timeout
        while (cancelled?.get() != true) {
            val remaining = deadlineMillis - System.currentTimeMillis()
            if (remaining <= 0) {
                throw VastException(
                    receivedUrl = urlString,
                    responseCode = null,
                    cause = TimeoutException(),
                    stage = "timeout"
                )
            }
            try {
                // Waits at most 200 ms at a time so the cancellation flag is rechecked often. For
                // example, with 150 ms left, the last wait lasts 150 ms.
                return future.get(min(remaining, 200L), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // poll again in short windows so cancellation can interrupt quickly
            } catch (e: ExecutionException) {
                // A VastException raised by an attempt is rethrown as is, keeping its stage and
                // attempt. Any other cause is wrapped without a stage.
                val cause = e.cause as? VastException
                throw cause
                    ?: VastException(
                        receivedUrl = urlString,
                        responseCode = null,
                        cause = e.cause
                    )
            }
        }
        // Reached only when the loop ends because the flag was set. The future is cancelled so
        // later attempts find it done.
        future.cancel(true)
        throw VastException(
            receivedUrl = urlString,
            responseCode = null,
            cause = CancellationException("VAST load cancelled"),
            stage = "cancelled"
        )
    }

    fun openStream(urlString: String, attempt: Int?): InputStream {
        val url = try {
            URL(urlString)
        } catch (t: Throwable) {
            throw VastException(urlString, null, t, stage = "url_parse", attempt = attempt)
        }
        val resolvedIps = try {
            // DNS is resolved here so the host's addresses can be attached to any later failure. A
            // lookup failure is reported with the "dns" stage.
            InetAddress.getAllByName(url.host)
                .joinToString(separator = ", ") { it.hostAddress }
        } catch (t: Throwable) {
            throw VastException(urlString, null, t, stage = "dns", attempt = attempt)
        }
        val conn = try {
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // openConnection does not contact the server; the request is sent when
                // responseCode is first read, so network failures appear in the response_code
                // stage with code -100.
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis
                instanceFollowRedirects = true

                val ua = AdUtils.userAgentHeader
                if (ua != "-2") setRequestProperty("User-Agent", ua)
                setRequestProperty("Accept", "*/*")
                setRequestProperty("Accept-Language", AdUtils.getAcceptLanguage())
                // A blank value means the X-Requested-With header is not sent.
                AdUtils.requestedWith.get().ifBlank { null }?.let {
                    setRequestProperty("X-Requested-With", it)
                }
                // Each device header is added only when the flag is on and its own value is
                // non-null.
                if (deviceInfoEnabled) {
                    deviceIp?.let { setRequestProperty("X-Device-IP", it) }
                    deviceUserAgent?.let { setRequestProperty("X-Device-User-Agent", it) }
                }
            }
        } catch (t: Throwable) {
            throw VastException(urlString, null, t, resolvedIps = resolvedIps, stage = "connect", attempt = attempt)
        }
        val code = try {
            conn.responseCode
        } catch (t: Throwable) {
            conn.disconnect()
            throw VastException(urlString, -100, t, resolvedIps = resolvedIps, stage = "response_code", attempt = attempt)
        }
        // Any status from 200 to 399 counts as success. With redirects followed, a 3xx normally
        // arrives here only if it was not followed.
        return if (code in 200..399) {
            try {
                conn.inputStream ?: throw IllegalStateException("Null input stream")
            } catch (t: Throwable) {
                conn.disconnect()
                throw VastException(urlString, code, t, resolvedIps = resolvedIps, stage = "response_body", attempt = attempt)
            }
        } else {
            val responseMessage = try {
                conn.responseMessage
            } catch (t: Throwable) {
                null
            }
            val responseBody = try {
                // At most the first 1000 characters of the error body are kept. A failure while
                // reading it is ignored, so it cannot replace the status error.
                conn.errorStream?.bufferedReader()?.use { it.readText().take(1000) }
            } catch (t: Throwable) {
                null
            }
            conn.disconnect()
            // No cause is attached for a bad status; the status code, message, body and resolved
            // IPs describe the failure instead.
            throw VastException(
                receivedUrl = urlString,
                responseCode = code,
                responseMessage = responseMessage,
                responseBody = responseBody,
                resolvedIps = resolvedIps,
                stage = "http_status",
                attempt = attempt
            )
        }
    }
}
