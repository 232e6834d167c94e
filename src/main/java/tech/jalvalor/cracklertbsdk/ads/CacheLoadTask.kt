package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.manager.RequestDataManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.core.offline.model.CacheEntry

/**
 * Asks the ad server for a bid for [ad]'s ad unit at [floorPrice]. A bid that meets the floor goes
 * to the head of the cache, and the ad loads it from there as it loads any cached bid; without
 * one the ad's listener hears no fill.
 */
internal class CacheLoadTask(private val context: Context, private val ad: CrackleRtbInterstitialAd, private val floorPrice: Double) {
    suspend fun execute() {
        try {
            val request = BidRequest(ad.adUnitId, floorPrice, RequestDataManager.app, RequestDataManager.device,
                RequestDataManager.user, RequestDataManager.regulation)
            val answer = ApiRequests.postBidRequest(CrackleRtbSdk.sdkConfig!!, request) as? String
            val bid = answer?.let { ApiRequests.lenientJson.decodeFromString(BidResponse.serializer(), it) }
            val expiresAt = System.currentTimeMillis() + (bid?.expiryTime ?: ad.expirySeconds) * 1000L
            // A bid below the floor or already expired would not be taken from the cache.
            if (bid == null || (bid.price ?: 0.0) < floorPrice || expiresAt <= System.currentTimeMillis()) {
                ad.listener?.onAdLoadFailed(AdErrors.noFill, ad.coreConfigParams)
                return
            }
            AdUtils.interstitialCache.push(CacheEntry(expiresAt, bid, null))
            ad.load(context, floorPrice, 0L)
        } catch (e: Throwable) {
            ad.listener?.onAdLoadFailed(AdErrors.noFill, ad.coreConfigParams)
            AdEventLogger.log(ad.impressionTracker, "Sdk Ver: 2.2.32 Bid Request Error Time is : ${System.currentTimeMillis()} message is ${e.message}", ad.demandPartner)
        }
    }
}
