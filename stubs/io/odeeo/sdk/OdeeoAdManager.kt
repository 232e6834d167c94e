// Stand-in for the Odeeo SDK (not served by any registry): display (audio) banner ad units, kept by placement id.
// It holds an ad for each placement in placementsWithAds, which the host fills; "abc*2" is a unit of placement "abc".
// Loads and shows answer on the main thread. The display listener set goes to the unit created last, so each unit
// tells its events to its own listener.
package io.odeeo.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import io.odeeo.sdk.displaybanner.listener.DisplayCloseReason
import io.odeeo.sdk.displaybanner.listener.DisplayListener
import io.odeeo.sdk.displaybanner.listener.LoadFailReason
import io.odeeo.sdk.displaybanner.listener.ShowFailReason

object OdeeoAdManager {
    /** The placements this stand-in holds an ad for. */
    val placementsWithAds: MutableSet<String> = mutableSetOf()

    private class AdUnit(val context: Context, val view: View) {
        var listener: DisplayListener? = null
        var adapterInformation: String? = null
        var loaded = false
        var shown = false
    }

    private val units = mutableMapOf<String, AdUnit>()
    private var newestUnit: AdUnit? = null

    fun createDisplayBannerAd(context: Context, placementId: String): View {
        val view = TextView(context)
        view.text = "Audio ad"
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8))
        val unit = AdUnit(context, view)
        view.setOnClickListener { if (unit.shown) unit.listener?.onClick(placementId) }
        units[placementId] = unit
        newestUnit = unit
        return view
    }

    fun setAdapterInformation(placementId: String, adServerName: String, adServerVersion: String, adapterVersion: String) {
        units[placementId]?.adapterInformation = "$adServerName $adServerVersion, adapter $adapterVersion"
    }

    fun setDisplayListener(listener: DisplayListener) {
        newestUnit?.listener = listener
    }

    fun loadAd(placementId: String) {
        val unit = units[placementId] ?: return
        post(placementId, unit) {
            when {
                !OdeeoSDK.isInitialized() -> it.onLoadFailed(placementId, LoadFailReason.NOT_INITIALIZED)
                placementId.substringBefore('*') !in placementsWithAds -> it.onLoadFailed(placementId, LoadFailReason.NO_FILL)
                else -> {
                    unit.loaded = true
                    it.onLoad(placementId, AdData(placementId))
                }
            }
        }
    }

    fun showAd(placementId: String) {
        val unit = units[placementId] ?: return
        post(placementId, unit) {
            when {
                !unit.loaded -> it.onShowFailed(placementId, ShowFailReason.NOT_LOADED)
                (unit.context as? Activity)?.isFinishing == true ->
                    it.onShowFailed(placementId, ShowFailReason.ACTIVITY_FINISHING)
                else -> {
                    unit.shown = true
                    it.onShow(placementId)
                    it.onImpression(placementId, ImpressionData(placementId, unit.adapterInformation))
                }
            }
        }
    }

    /** Takes a shown banner off the screen and tells its listener it closed. */
    fun removeAd(placementId: String) {
        val unit = units[placementId] ?: return
        unit.loaded = false
        if (!unit.shown) return
        unit.shown = false
        (unit.view.parent as? ViewGroup)?.removeView(unit.view)
        unit.listener?.onClose(placementId, DisplayCloseReason.REMOVED)
    }

    fun destroyAdUnit(placementId: String) {
        units.remove(placementId)
    }

    // Events of a unit destroyed meanwhile are dropped.
    private fun post(placementId: String, unit: AdUnit, event: (DisplayListener) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            val listener = unit.listener
            if (units[placementId] === unit && listener != null) event(listener)
        }
    }
}
