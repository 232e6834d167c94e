package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.BannerAdView
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.manager.RequestDataManager
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.vast.AdEventListener

/**
 * One banner placement. After initializing the SDK the app adds [adView] to its layout and loads a
 * bid for [adUnitId], or markup it got elsewhere, into it.
 */
class BannerAdWrapper @JvmOverloads constructor(context: Context, private val adUnitId: String = "") : AdEventListener {

    /** What the app hears about its banner. */
    interface Listener {
        fun onAdLoadFailed(message: String)
        fun onAdDisplayed()
        fun onAdImpression()
        fun onAdClicked()
    }

    /** One loaded ad: its impression and its first click are reported once. */
    inner class State {
        val listener: Listener? get() = this@BannerAdWrapper.listener
        val impressionTracked = AtomicBoolean(false)
        val clicked = AtomicBoolean(false)
    }

    var listener: Listener? = null
    val adView = BannerAdView(context).also { it.listener = this }
    internal var adState = State()
    internal var bid = BidResponse()

    /** Asks the ad server for a banner bid of at least [floorPrice] and shows its markup. */
    fun load(floorPrice: Double) {
        val config = CrackleRtbSdk.sdkConfig
        if (!CrackleRtbSdk.isInitialized.get() || config == null) return reportError("SDK is not initialized", true)
        if (adUnitId.isEmpty()) return reportError("Empty ad unit id", true)
        val request = BidRequest(adUnitId, floorPrice, RequestDataManager.app, RequestDataManager.device,
            RequestDataManager.user, RequestDataManager.regulation)
        ThreadManager.sdkIOScope.launch {
            val answer = runCatching {
                (ApiRequests.postBidRequest(config, request) as String?)
                    ?.let { ApiRequests.lenientJson.decodeFromString(BidResponse.serializer(), it) }
            }
            ThreadManager.runOnMainThread {
                answer.fold({ show(it ?: BidResponse()) }, { reportError("Bid request failed: $it", true) })
            }
        }
    }

    /** Shows [adm] as the bid's markup. */
    fun load(adm: String) = show(BidResponse(adm = adm))

    private fun show(bid: BidResponse) {
        this.bid = bid
        adState = State()
        AdEventLogger.logEnabled.set(bid.logEnabled == 1)
        val adm = bid.adm
        if (adm.isNullOrEmpty()) return reportError("No fill", true)
        // The MRAID object comes before the markup, so the creative finds it when its script runs.
        AdUtils.getAssetAsync(adView.context, "mraid.js", { reportError(it, true) }) { mraid ->
            adView.loadDataWithBaseURL(null, "<script>$mraid</script>$adm", "text/html", "UTF-8", null)
        }
    }

    /** Logs [message] to the ad server; [loadFailed] also tells the listener. */
    internal fun reportError(message: String, loadFailed: Boolean) {
        AdEventLogger.log(bid.impressionTracker ?: "", message, bid.demandPartner ?: "")
        if (loadFailed) listener?.onAdLoadFailed(message)
    }

    override fun onAdViewabilityGenerated() = AdEventLogger.sendTracker(bid.viewabilityUrl)
}
