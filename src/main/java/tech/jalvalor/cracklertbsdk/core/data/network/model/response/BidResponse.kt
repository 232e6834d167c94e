package tech.jalvalor.cracklertbsdk.core.data.network.model.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The bid that POST getBid/v4 answers with; every field may be left out. */
@Serializable
data class BidResponse(
    val price: Double? = null,
    val demandPartner: String? = null,
    val adm: String? = null,
    val creativeType: String? = null,
    val expiryTime: Int? = null,
    val logEnabled: Int? = null,
    val coreConfigParams: JsonObject? = null,
    val renderingParams: JsonObject? = null,
    val privacyIconDisplay: Boolean? = null,
    val impressionTracker: String? = null,
    val firstQuarterTracker: String? = null,
    val secondQuarterTracker: String? = null,
    val thirdQuarterTracker: String? = null,
    val fourthQuarterTracker: String? = null,
    val viewabilityUrl: String? = null,
    val clickTracker: String? = null,
    val rewardedUrl: String? = null,
)
