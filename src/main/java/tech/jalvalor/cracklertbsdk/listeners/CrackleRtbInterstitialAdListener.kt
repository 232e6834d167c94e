package tech.jalvalor.cracklertbsdk.listeners

import kotlinx.serialization.json.JsonObject
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen

/** What an app hears from a full-screen ad, from load to dismissal. */
interface CrackleRtbInterstitialAdListener {
    fun onAdLoadSucceeded(data: AdDataFullScreen)
    fun onAdLoadFailed(error: AdError, coreConfigParams: JsonObject?)
    fun onAdFailedToDisplay(message: String)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdDismissed()
}

