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
    internal val rewardGranted = AtomicBoolean(false)
}
