package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/** The publisher app, as the bid request names it. */
@Serializable
data class App(val packageName: String, val versionName: String)
