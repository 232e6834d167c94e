// Stand-in for the Crackle core SDK (tech.jalvalor.core_sdk, not served by any registry): its listeners.
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward

fun interface CrackleInitListener {
    fun onInitialized()
}

fun interface CrackleRewardedListener {
    fun onRewarded(reward: CrackleReward)
}

interface CrackleNewAdListener {
    fun onAdLoaded(cpm: Double)
    fun onAdFailedToLoad(error: AdsError)
    fun onAdImpression()
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdDismissed()
    fun onAdFailedToShow(error: AdsError)
}

interface CrackleNewAdViewAdListener {
    fun onAdClicked()
    fun onAdLoaded(ad: CrackleAd)
    fun onAdFailedToLoad(error: AdsError)
    fun onAdImpression()
}
