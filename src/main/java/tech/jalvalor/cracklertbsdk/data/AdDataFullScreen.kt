package tech.jalvalor.cracklertbsdk.data

import kotlinx.serialization.json.JsonObject

/** What a loaded full-screen ad tells its listener: the bid's price and the bid's core config. */
data class AdDataFullScreen(val price: Double, val currency: String, val coreConfigParams: JsonObject?)
