package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/** ISO-3 country and the UTC offset in minutes. */
@Serializable
data class Geo(val country: String, val utcOffsetMinutes: Int)
