// Stand-in for the Crackle core SDK (tech.jalvalor.core_sdk, not served by any registry): the SDK's record of
// mediation metadata and of errors reported by the adapters.
package tech.jalvalor.core_sdk.core

import android.util.Log

object y1 {
    /** Mediation metadata, under "<n>_ra" keys. */
    val metadata = HashMap<String, t1>()

    /** The mediation the SDK runs under ("2" is LevelPlay). */
    var b: String? = null

    fun setA(key: String, value: t1) {
        metadata[key] = value
    }

    /** Reports an error [message] with the adapter's [context]. */
    fun a(message: String, context: String) {
        Log.w("CrackleSdk", "$context: $message")
    }
}

data class t1(val mediation: x1, val value: String)

enum class x1 { IS, AdMob }
