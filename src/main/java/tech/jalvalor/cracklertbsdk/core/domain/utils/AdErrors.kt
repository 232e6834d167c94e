package tech.jalvalor.cracklertbsdk.core.domain.utils

import tech.jalvalor.cracklertbsdk.AdError

/** The load errors that the ads report under a fixed code. */
internal object AdErrors {
    val emptyAdUnitId = AdError(-2, "Ad Unit Id is empty")
    val noFill = AdError(204, "No Fill")
    val videoCacheError = AdError(1002, "Video Cache Error")
}
