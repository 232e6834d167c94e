package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.data.CrackleReward

/** A rewarded ad's listener: what an interstitial's hears, and the reward. */
interface CrackleRtbRewardedAdListener : CrackleRtbInterstitialAdListener {
    fun onUserRewarded(reward: CrackleReward)
}
