package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/** COPPA flag, GDPR applies flag and the GPP and US-privacy strings. */
@Serializable
data class Regulation(val coppa: Int, var gdpr: Int, var gpp: String, var usPrivacy: String)
