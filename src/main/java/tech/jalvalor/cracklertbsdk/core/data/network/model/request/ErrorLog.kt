package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/** One entry of POST logger/v2. */
@Serializable
data class ErrorLog(
    val tracker: String,
    val message: String,
    val demandPartner: String,
    val source: String = "",
    val time: Long = System.currentTimeMillis(),
)
