/*
 * Translates the banner SDK's load failure into the MAX adapter error; the when has no else, so a
 * new reason stops compilation.
 */
package com.applovin.mediation.adapters

import com.applovin.mediation.adapter.MaxAdapterError
import io.odeeo.sdk.displaybanner.listener.LoadFailReason

object LoadFailReasonToMaxAdapterErrorMapper {
    fun map(failReason: LoadFailReason): MaxAdapterError = when (failReason) {
        LoadFailReason.NOT_INITIALIZED -> MaxAdapterError.NOT_INITIALIZED
        LoadFailReason.NO_FILL -> MaxAdapterError.NO_FILL
    }
}
