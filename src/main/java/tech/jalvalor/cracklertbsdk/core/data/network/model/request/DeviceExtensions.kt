package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/** Extra device fields of the bid request; none are sent yet. */
@Serializable
class DeviceExtensions
