// Stand-in for the Odeeo SDK (not served by any registry): the events of a display banner.
package io.odeeo.sdk.displaybanner.listener

import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData

interface DisplayListener {
    fun onClick(placementId: String)

    fun onClose(placementId: String, closeReason: DisplayCloseReason)

    fun onImpression(placementId: String, data: ImpressionData)

    fun onLoad(placementId: String, data: AdData)

    fun onLoadFailed(placementId: String, failReason: LoadFailReason)

    fun onShow(placementId: String)

    fun onShowFailed(placementId: String, showFailReason: ShowFailReason)
}
