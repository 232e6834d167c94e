// Stand-in for the Crackle core SDK (tech.jalvalor.core_sdk, not served by any registry): a banner for one ad unit;
// it reports the impression when its view is attached to a window and a click when it is tapped.
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleAdRequest
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class CrackleMediationAdView(activity: Activity) : CrackleAdRequest("") {
    private val view = FrameLayout(activity)
    private var size: AdSize = AdSize.BANNER
    private var listener: CrackleNewAdViewAdListener? = null
    private var loaded = false

    init {
        view.setBackgroundColor(Color.rgb(200, 60, 0))
        view.setOnClickListener { if (loaded) listener?.onAdClicked() }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (loaded) listener?.onAdImpression()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun setAdSizes(size: AdSize) {
        this.size = size
    }

    fun setListener(listener: CrackleNewAdViewAdListener) {
        this.listener = listener
    }

    fun setAdUnit(adUnit: String) {
        adUnitId = adUnit
    }

    fun loadAd() {
        request({
            loaded = true
            listener?.onAdLoaded(CrackleAd(size.width, size.height))
        }, { listener?.onAdFailedToLoad(it) })
    }

    fun getView(): View = view

    fun destroy() {
        loaded = false
        listener = null
    }
}
