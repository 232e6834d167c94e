// Stand-in for the Crackle core SDK (tech.jalvalor.core_sdk, not served by any registry): a full-screen ad for
// one ad unit, loaded once and shown once; released, it can no longer be asked if it is ready.
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAdRequest
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleRewardedListener

abstract class CrackleFullScreenAd(context: Context, adUnitId: String) : CrackleAdRequest(adUnitId) {
    private var listener: CrackleNewAdListener? = null
    private var ready = false
    private var released = false

    fun setListener(listener: CrackleNewAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        request({ cpm ->
            ready = true
            listener?.onAdLoaded(cpm)
        }, { listener?.onAdFailedToLoad(it) })
    }

    fun isReady(): Boolean {
        check(!released) { "ad released" }
        return ready
    }

    fun showAd(activity: Activity) {
        if (!ready) {
            listener?.onAdFailedToShow(AdsError(CrackleSdk.ERROR_NO_FILL, "no ad loaded"))
            return
        }
        ready = false
        onScreen = this
        listener?.onAdDisplayed()
        listener?.onAdImpression()
    }

    /** The user taps the ad. */
    fun click() {
        listener?.onAdClicked()
    }

    /** The user closes the ad. */
    fun close() {
        onScreen = null
        listener?.onAdDismissed()
    }

    fun releaseInstance() {
        released = true
        ready = false
        listener = null
    }

    companion object {
        /** Stand-in for the screen: the full-screen ad now shown, or null. */
        @JvmStatic
        var onScreen: CrackleFullScreenAd? = null
            private set
    }
}

class CrackleInterstitialAd(context: Context, adUnitId: String) : CrackleFullScreenAd(context, adUnitId)

class CrackleRewardedAd(context: Context, adUnitId: String) : CrackleFullScreenAd(context, adUnitId) {
    private var rewardedListener: CrackleRewardedListener? = null

    fun setRewardedListener(listener: CrackleRewardedListener) {
        rewardedListener = listener
    }

    /** The video plays to its end, which earns the reward. */
    fun playToEnd() {
        rewardedListener?.onRewarded(CrackleReward("reward", 1))
    }
}
