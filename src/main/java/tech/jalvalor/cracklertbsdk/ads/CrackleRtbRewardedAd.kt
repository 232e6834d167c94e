package tech.jalvalor.cracklertbsdk.ads

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * One rewarded placement. It loads and shows as the interstitial does (from markup, or by floor
 * price through the bid cache and endpoint; static or video), and RewardedAdTracker hears its
 * player, so that the listener is also told of the reward once the video has ended.
 */
class CrackleRtbRewardedAd : CrackleRtbInterstitialAd {
    constructor() : super()
    constructor(adUnitId: String, requireConfigParams: Boolean) : super(adUnitId, requireConfigParams)

    fun setListener(listener: CrackleRtbRewardedAdListener) = super.setListener(listener)

    override fun eventTracker() = RewardedAdTracker(this)

    /** Set once the reward has been granted. */
    internal val isVideoCached = AtomicBoolean(false)

    // The names under which RewardedAdTracker reads the interstitial's values.
    internal val vastAdWrapper get() = resolvedAd
    internal val linearAd get() = creative
    internal val playerConfig get() = adContext
    internal val loaded get() = isLoaded
    internal val adType get() = videoPlayerType
    internal val isLocalVideoUsed get() = localVideoUsed
    internal val connectionType get() = contextLabel
    internal val networkCode get() = contextCode
    internal val isCacheStarted get() = companionViewFired
    internal val isVastLoaded get() = impressionFired
    internal val isCompanionLoaded get() = companionClickFired
    internal val isDisplayed get() = clickTracked
    internal val isLoading get() = impressionTracked
    internal val isShowPending get() = displayFailed
    internal var displayValue by ::playerState
    internal var sizeValue by ::playerSize
    internal var clicksPoistionValue by ::clickPosition

    internal fun clearCachedAsset(type: String) = clearCachedMedia(type)

    companion object {
        internal fun getRenderingMethod(ad: CrackleRtbRewardedAd) = ad.renderingMethod
    }
}
