package tech.jalvalor.cracklertbsdk.vast

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

/** Fixed values of the SDK: the preference keys of its DataStore edits. */
internal object AdConstants {
    /** The players' settings when the ad brings none: every control keeps its default look and place. */
    const val DEFAULT_CONFIG = "{}"

    val counterA0Key = longPreferencesKey("counter_a0")
    val counterRKey = longPreferencesKey("counter_r")
    val counterSKey = longPreferencesKey("counter_s")
    val counterYKey = longPreferencesKey("counter_y")
    val counterZKey = longPreferencesKey("counter_z")
    val intKey = intPreferencesKey("int_value")
    val longKey = longPreferencesKey("long_key")
    val longValueKey = longPreferencesKey("long_value")

    /** A full-screen ad's rendering settings when its bid brings none. */
    fun defaultRenderingParams(): String = DEFAULT_CONFIG
    val fallbackRenderingParams = DEFAULT_CONFIG

    /** Media file types in the order a VAST ad's file is chosen; the ones that are downloaded and played from the cache. */
    val mimeTypePriority = listOf("video/mp4", "video/webm", "video/3gpp", "video/x-quicktime", "application/x-mpegURL", "application/dash+xml", "application/javascript")
    val supportedVideoTypes = setOf("video/mp4", "video/webm", "video/3gpp", "video/x-quicktime")
}
