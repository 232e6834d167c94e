package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/**
 * The device, as RequestDataManager builds it. deviceType: 3 connected TV, 5 tablet, 4 phone,
 * 0 fallback; connectionType: 0 unknown, 1 ethernet, 2 wifi, 3 cellular.
 */
@Serializable
data class Device(
    val geo: Geo,
    val deviceType: Int,
    val brand: String,
    val model: String,
    val osVersion: String,
    val hardware: String,
    val heightPx: Int,
    val widthPx: Int,
    val densityDpi: Int,
    val density: Float,
    val language: String,
    val carrier: String,
    val mccMnc: String,
    val connectionType: Int,
    val ifa: String,
    val ssaidSha1: String,
    val ssaidMd5: String,
    val ext: DeviceExtensions?,
)
