package tech.jalvalor.cracklertbsdk

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.adserver.AdServer
import tech.jalvalor.cracklertbsdk.ads.BannerAdWrapper
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.manager.RequestDataManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

/**
 * The app's side: starts the ad-server stand-in, points the SDK at it, initializes the SDK, asks
 * for a bid and shows a banner in an activity. Run: mvn -B test -Dtest=RtbSdkExample
 */
@RunWith(RobolectricTestRunner::class)
class RtbSdkExample {

    @Test
    fun run() {
        AdServer(ApiRequests.encryptionKey).use { server ->
            server.bid("example-interstitial", 2.5, "<html><body>ad</body></html>",
                "impressionTracker" to "${server.url}/impression", "logEnabled" to 1, "demandPartner" to "example")
            SdkConfig.serverUrl = server.url
            val config = SdkConfig("example-adf")
            var initialized = false
            CrackleRtbSdk.initialize(RuntimeEnvironment.getApplication(), config) { initialized = true }
            waitFor { shadowOf(Looper.getMainLooper()).idle(); initialized }
            println("initialized:  ${CrackleRtbSdk.isInitialized.get()}  bucket ${AdUtils.bucket}")
            println("app:          ${RequestDataManager.app}")
            println("device:       ${RequestDataManager.device}")
            println("user:         ${RequestDataManager.user}")
            println("regulation:   ${RequestDataManager.regulation}")

            val request = BidRequest("example-interstitial", 1.0, RequestDataManager.app, RequestDataManager.device,
                RequestDataManager.user, RequestDataManager.regulation)
            val answer = runBlocking { ApiRequests.postBidRequest(config, request) } as String
            val bid = ApiRequests.json.decodeFromString(BidResponse.serializer(), answer)
            println("bid:          $bid")

            AdEventLogger.logEnabled.set(bid.logEnabled == 1)
            AdEventLogger.log(bid.impressionTracker ?: "", "example log line", bid.demandPartner ?: "")
            AdEventLogger.sendTracker(bid.impressionTracker)
            waitFor { server.logs.isNotEmpty() && server.hits.isNotEmpty() }
            println("server logs:  ${server.logs}")
            println("server hits:  ${server.hits}")
            showBanner(server)
        }
    }

    /** An activity adds a banner's view to its layout and loads a bid into it; the page finishing shows it. */
    private fun showBanner(server: AdServer) {
        server.bid("example-banner", 1.0, "<html><body><a href='https://advertiser.example/'>banner</a></body></html>",
            "impressionTracker" to "${server.url}/banner-impression", "clickTracker" to "${server.url}/banner-click")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = BannerAdWrapper(activity, "example-banner")
        banner.listener = object : BannerAdWrapper.Listener {
            override fun onAdLoadFailed(message: String) = println("banner:       failed $message")
            override fun onAdDisplayed() = println("banner:       displayed")
            override fun onAdImpression() = println("banner:       impression")
            override fun onAdClicked() = println("banner:       clicked")
        }
        activity.setContentView(FrameLayout(activity).apply { addView(banner.adView) })
        banner.load(0.5)
        val web = shadowOf(banner.adView)
        waitFor { shadowOf(Looper.getMainLooper()).idle(); web.lastLoadDataWithBaseURL != null }
        println("banner page:  ${web.lastLoadDataWithBaseURL.data}")
        web.webViewClient.onPageFinished(banner.adView, "about:blank")
        web.webViewClient.shouldOverrideUrlLoading(banner.adView, "https://advertiser.example/")
        println("banner opens: ${shadowOf(activity).nextStartedActivity?.data}")
        waitFor { server.hits.any { "banner-click" in it } }
        println("server hits:  ${server.hits}")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }
}
