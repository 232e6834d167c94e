package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/** Body of POST getBid/v4: the ad unit, its floor price and the request data. */
@Serializable
data class BidRequest(
    val adUnitId: String,
    val bidFloor: Double,
    val app: App,
    val device: Device,
    val user: User,
    val regulation: Regulation,
)
