package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.CipherEncoder
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager

/** Process-wide SDK state: request data read from the device, flags and counters. */
internal object AdUtils {
    /** Encrypts bid and log bodies; the bid request's en header tells the server. */
    val encryptionEnabled = AtomicBoolean(true)

    var packageName = ""
    var tcString = ""
    val gdprApplies = AtomicInteger(0)
    var gppString = ""

    /** The advertising id, or "" without one. */
    var payload = ""

    /** 1..100 from the advertising id, "0" when that failed. */
    var bucket = "0"

    /** The hs header of bid requests: the bucket. */
    val hsValue: String get() = bucket

    /** The advertising id encrypted for the ad opt-out page. */
    var ttIdParam = ""

    /** The WebView user agent, "-2" while unknown. */
    var userAgentHeader = "-2"

    /** Sent as X-Requested-With when wrapper tags are fetched, if set. */
    val userAgent = AtomicReference("")

    val counterA0 = AtomicInteger(0)
    val counterR = AtomicInteger(0)
    val counterS = AtomicInteger(0)
    val counterY = AtomicInteger(0)
    val counterZ = AtomicInteger(0)

    /** The SDK's preferences, opened by CrackleRtbSdk.initialize. */
    @Volatile
    var dataStore: DataStore<Preferences>? = null

    fun encryptTtId() {
        ttIdParam = CipherEncoder.compressAndEncrypt(payload, ApiRequests.encryptionKey).toString(Charsets.UTF_8)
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
}
