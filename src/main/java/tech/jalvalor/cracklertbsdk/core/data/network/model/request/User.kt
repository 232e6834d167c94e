package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/** The user id and the IAB TCF consent string. */
@Serializable
data class User(val id: String, var consent: String)
