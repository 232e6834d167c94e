package tech.jalvalor.cracklertbsdk.core.domain.utils

import android.content.Context
import android.util.Xml
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.io.StringReader
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.CipherEncoder
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.offline.model.AdCacheQueue
import tech.jalvalor.cracklertbsdk.vast4.Companion
import tech.jalvalor.cracklertbsdk.vast4.TrackingEvent

/** Process-wide SDK state: request data read from the device, flags and counters. */
internal object AdUtils {
    /** Encrypts bid and log bodies; the bid request's en header tells the server. */
    val encryptionEnabled = AtomicBoolean(true)

    var packageName = ""
    var tcString = ""
    val gdprApplies = AtomicInteger(0)
    var gppString = ""

    /** The advertising id, or "" without one. */
    var advertisingId = ""

    /** 1..100 from the advertising id, "0" when that failed. */
    var bucket = "0"

    /** The hs header of bid requests: the bucket. */
    val hsValue: String get() = bucket

    /** The advertising id encrypted for the ad opt-out page. */
    var ttIdParam = ""

    /** The WebView user agent, "-2" while unknown. */
    var userAgentHeader = "-2"

    /** Sent as X-Requested-With when wrapper tags are fetched, if set. */
    val requestedWith = AtomicReference("")

    val counterA0 = AtomicInteger(0)
    val counterR = AtomicInteger(0)
    val counterS = AtomicInteger(0)
    val counterY = AtomicInteger(0)
    val counterZ = AtomicInteger(0)

    /** How long a full-screen player may take to start its ad before it gives up (error 402). */
    val renderTimeoutMs = AtomicLong(15_000L)

    /** The SDK's preferences, opened by CrackleRtbSdk.initialize. */
    @Volatile
    var dataStore: DataStore<Preferences>? = null

    fun encryptTtId() {
        ttIdParam = CipherEncoder.compressAndEncrypt(advertisingId, ApiRequests.encryptionKey).toString(Charsets.UTF_8)
    }

    /** Runs [edit] (one of the Save*Preference edits) on the SDK's preferences in the background. */
    fun save(edit: suspend (MutablePreferences) -> Unit) {
        val store = dataStore ?: return
        ThreadManager.sdkIOScope.launch { runCatching { store.edit(edit) } }
    }

    fun getAcceptLanguage(): String = Locale.getDefault().toLanguageTag()

    /** A VAST time, "HH:MM:SS" or "HH:MM:SS.mmm", in whole seconds; 0 when it is not one. */
    fun parseDuration(text: String): Int = seconds(text)?.roundToInt() ?: 0

    /** A VAST skipoffset, a time or a percentage of [durationSec], in seconds; [default] without one. */
    fun resolveSkipOffset(durationSec: Int, default: Int, skipOffset: String?): Int {
        val offset = skipOffset?.trim() ?: return default
        val seconds = if (offset.endsWith("%")) offset.dropLast(1).toDoubleOrNull()?.let { durationSec * it / 100 } else seconds(offset)
        return seconds?.roundToInt() ?: default
    }

    private fun seconds(time: String): Double? {
        val parts = time.trim().split(":").map { it.toDoubleOrNull() ?: return null }
        return if (parts.size == 3) parts[0] * 3600 + parts[1] * 60 + parts[2] else null
    }
    /**
     * Reads the asset [name] off the main thread, then on the main thread hands its text to
     * [onLoaded], or the reason it could not be read to [onError].
     */
    fun getAssetAsync(context: Context, name: String, onError: (String) -> Unit, onLoaded: (String?) -> Unit) {
        ThreadManager.runBackgroundTask {
            val text = runCatching { context.assets.open(name).bufferedReader().use { it.readText() } }
            ThreadManager.runOnMainThread { text.fold(onLoaded) { onError("Failed to read $name: ${it.message}") } }
        }
    }

    /** The attributes of each Companion element of a VAST CompanionAds document. */
    fun parseCompanionAds(xml: String): List<Map<String, String>> {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        val companions = mutableListOf<Map<String, String>>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Companion") {
                companions += (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
            }
        }
        return companions
    }

    fun toJsonArray(items: List<Map<String, String>>): JSONArray = JSONArray(items.map { JSONObject(it) })

    /** Shown ads and clicked ads in this process, each counted once per ad. */
    val impressionCount = AtomicInteger(0)
    val clickCount = AtomicInteger(0)

    /** Bids for full-screen ads that a floor-price load may take: CacheLoadTask pushes each bid it gets. */
    val interstitialCache = AdCacheQueue()

    /** Whether an ad blocker was seen, and what it broke; logged with VAST parsing failures. */
    var adBlockerStatus = ""
    var adBlockerError = ""

    /** A bid's tracker URL as the logs name it, URL-decoded. */
    fun resolveTracker(tracker: String): String = runCatching { URLDecoder.decode(tracker, "UTF-8") }.getOrDefault(tracker)

    /** The progress tracking URLs by the second of their offset (a time or a percentage of [durationSec]). */
    fun buildProgressEvents(adEvents: List<TrackingEvent>, linearEvents: List<TrackingEvent>, durationSec: Int): MutableMap<Int, List<String>> =
        (adEvents + linearEvents).groupBy({ resolveSkipOffset(durationSec, -1, it.offset) }, { it.url }).filterKeys { it >= 0 }.toMutableMap()

    /** The end cards that the video players show after the video, as their page reads them; "" without any. */
    fun buildEndCardsJson(companions: List<Companion>): String = if (companions.isEmpty()) "" else JSONArray(
        companions.map { JSONObject().put("staticResource", it.staticResource?.url).put("htmlResource", it.htmlResource).put("clickThrough", it.companionClickThrough) },
    ).toString()
}
