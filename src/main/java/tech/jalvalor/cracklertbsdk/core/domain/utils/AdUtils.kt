package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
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
}
