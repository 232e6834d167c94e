/*
 * Translates the banner SDK's show failure into the MAX adapter error: an unloaded ad is not
 * ready, and a finishing activity is a display failure.
 */
package com.applovin.mediation.adapters

import com.applovin.mediation.adapter.MaxAdapterError
import io.odeeo.sdk.displaybanner.listener.ShowFailReason

object ShowFailReasonToMaxAdapterErrorMapper {
    fun map(showFailReason: ShowFailReason): MaxAdapterError = when (showFailReason) {
        ShowFailReason.NOT_LOADED -> MaxAdapterError.AD_NOT_READY
        ShowFailReason.ACTIVITY_FINISHING -> MaxAdapterError.AD_DISPLAY_FAILED
    }
}
