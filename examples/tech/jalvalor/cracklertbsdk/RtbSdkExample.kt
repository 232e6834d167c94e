/*
 * Runs CrackleRtbSdk end to end against a local AdServer under Robolectric. It registers bids on
 * the server, points SdkConfig.serverUrl at it, initializes the SDK and prints the data
 * RequestDataManager holds. It then posts one bid request by hand and decodes the answer. After
 * that it exercises event logging, a static and a VAST video interstitial, a rewarded video and a
 * banner, playing the user's and the player page's parts directly. waitFor polls conditions for up
 * to ten seconds, and the main looper is idled inside those polls so callbacks posted there can
 * run.
 */
package tech.jalvalor.cracklertbsdk

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.adserver.AdServer
import tech.jalvalor.cracklertbsdk.ads.BannerAdWrapper
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.manager.RequestDataManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.PlayerConfig

/**
 * The app's side: starts the ad-server stand-in, points the SDK at it, initializes the SDK, asks
 * for a bid, then loads and shows a static and a video interstitial, a rewarded video and a banner in an activity.
 * Run: mvn -B test -Dtest=RtbSdkExample
 */
@RunWith(RobolectricTestRunner::class)
class RtbSdkExample {

    @Test
    fun run() {
        // use closes the server when the block ends, even on an exception, so every step that
        // contacts the server sits inside this block.
        AdServer(ApiRequests.encryptionKey).use { server ->
            server.bid("example-interstitial", 2.5, "<html><body>ad</body></html>",
                "impressionTracker" to "${server.url}/impression", "logEnabled" to 1, "demandPartner" to "example")
            // Set before initialize, so the SDK's requests go to this server.
            SdkConfig.serverUrl = server.url
            val config = SdkConfig("example-adf")
            var initialized = false
            // The completion lambda only sets a flag. waitFor then idles the main looper on each
            // poll until the flag is set, or gives up after ten seconds.
            CrackleRtbSdk.initialize(RuntimeEnvironment.getApplication(), config) { initialized = true }
            waitFor { shadowOf(Looper.getMainLooper()).idle(); initialized }
            println("initialized:  ${CrackleRtbSdk.isInitialized.get()}  bucket ${AdUtils.bucket}")
            println("app:          ${RequestDataManager.app}")
            println("device:       ${RequestDataManager.device}")
            println("user:         ${RequestDataManager.user}")
            println("regulation:   ${RequestDataManager.regulation}")

            val request = BidRequest("example-interstitial", 1.0, RequestDataManager.app, RequestDataManager.device,
                RequestDataManager.user, RequestDataManager.regulation)
            // runBlocking waits for the suspend call. The cast assumes the call returns the raw
            // answer as a String and throws ClassCastException otherwise.
            val answer = runBlocking { ApiRequests.postBidRequest(config, request) } as String
            val bid = ApiRequests.json.decodeFromString(BidResponse.serializer(), answer)
            println("bid:          $bid")

            // Logging is enabled only when the bid's logEnabled is 1, as registered above. The
            // waitFor below expects both the log line and the tracker to reach the server.
            AdEventLogger.logEnabled.set(bid.logEnabled == 1)
            // A missing tracker or demand partner is replaced with an empty string.
            AdEventLogger.log(bid.impressionTracker ?: "", "example log line", bid.demandPartner ?: "")
            AdEventLogger.sendTracker(bid.impressionTracker)
            waitFor { server.logs.isNotEmpty() && server.hits.isNotEmpty() }
            println("server logs:  ${server.logs}")
            println("server hits:  ${server.hits}")

            // The app's interstitials: a static one by floor price, then a VAST video from markup.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val static = CrackleRtbInterstitialAd("example-interstitial", false)
            static.setListener(PrintingListener("static"))
            static.load(activity, 1.0, 3000)
            // isReady gates the show. Without this wait, show would run against an ad that may not
            // have finished loading.
            waitFor { shadowOf(Looper.getMainLooper()).idle(); static.isReady() }
            static.show(activity)
            shadowOf(Looper.getMainLooper()).idle()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // The ad's root is taken to be the last child of the content view, with the WebView as
            // its first child and a Button as its second. Any other layout makes these casts throw
            // ClassCastException.
            val page = (content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0) as WebView
            // Robolectric's WebView renders nothing, so the page-finished callback is invoked by
            // hand on the client the SDK set.
            shadowOf(page).webViewClient.onPageFinished(page, "about:blank")
            ((page.parent as ViewGroup).getChildAt(1) as Button).performClick()

            // Serves 1024 bytes as the media file that the VAST markup below points at.
            server.file("/ad.mp4", ByteArray(1024), "video/mp4")
            val video = CrackleRtbInterstitialAd("example-interstitial", false)
            video.setListener(PrintingListener("video"))
            val videoAdm = """<VAST version="4.1"><Ad><InLine><Impression>${server.url}/vast-impression</Impression>
                <Creatives><Creative><Linear><Duration>00:00:15</Duration><MediaFiles>
                <MediaFile type="video/mp4" bitrate="500">${server.url}/ad.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives>
                </InLine></Ad></VAST>"""
            // This overload loads from the markup directly, with no floor price.
            video.load(activity, videoAdm)
            waitFor { shadowOf(Looper.getMainLooper()).idle(); video.isReady() }
            video.show(activity)
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric records activities the show started instead of running them, so the next
            // started one's short class name is printed.
            println("video player: ${shadowOf(activity).nextStartedActivity?.component?.shortClassName}")
            // The player's page reports to the SDK through PlayerConfig.listener; here the example plays its part.
            PlayerConfig.listener?.run { onInit(); onAdImpression(); onVideoComplete(); onAdClosed("") }

            // A rewarded video by floor price: the reward comes once the video has ended.
            server.bid("example-rewarded", 3.0, videoAdm, "rewardedUrl" to "${server.url}/rewarded")
            val rewarded = CrackleRtbRewardedAd("example-rewarded", false)
            rewarded.setListener(PrintingListener("rewarded"))
            rewarded.load(activity, 1.0, 3000)
            waitFor { shadowOf(Looper.getMainLooper()).idle(); rewarded.isReady() }
            rewarded.show(activity)
            shadowOf(Looper.getMainLooper()).idle()
            // PlayerConfig.listener is read again after this show, so these calls reach whichever
            // listener the rewarded show left there.
            PlayerConfig.listener?.run { onInit(); onAdImpression(); onVideoComplete(); onAdClosed("") }
            // No condition is waited on here. A fixed half-second pause gives background requests
            // time to reach the server before its hits are printed.
            Thread.sleep(500)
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
        // The wait ends once the SDK has called loadDataWithBaseURL on the banner's WebView.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); web.lastLoadDataWithBaseURL != null }
        // Only the text after the last </script> is printed; the script part is shown as a fixed
        // label.
        println("banner page:  <script>(the MRAID object)</script>${web.lastLoadDataWithBaseURL.data.substringAfterLast("</script>")}")
        web.webViewClient.onPageFinished(banner.adView, "about:blank")
        // Passes the advertiser link in as a navigation, as a tap would. The next started
        // activity's data then shows what the SDK opened.
        web.webViewClient.shouldOverrideUrlLoading(banner.adView, "https://advertiser.example/")
        println("banner opens: ${shadowOf(activity).nextStartedActivity?.data}")
        // Both trackers are sent in the background, so this waits until the server has seen each
        // of them.
        waitFor { server.hits.any { "banner-click" in it } && server.hits.any { "banner-impression" in it } }
        println("server hits:  ${server.hits}")
    }

    /**
     * One class implements every full-screen callback, each printing with the given name so the
     * three ads' outputs can be told apart. It is also used for the interstitials.
     */
    private class PrintingListener(val name: String) : CrackleRtbRewardedAdListener {
        override fun onUserRewarded(reward: CrackleReward) = println("$name: rewarded $reward")
        override fun onAdLoadSucceeded(data: AdDataFullScreen) = println("$name: loaded at ${data.price} ${data.currency}")
        override fun onAdLoadFailed(error: AdError, coreConfigParams: JsonObject?) = println("$name: load failed $error")
        override fun onAdFailedToDisplay(message: String) = println("$name: not shown: $message")
        override fun onAdDisplayed() = println("$name: displayed")
        override fun onAdImpression() = println("$name: impression")
        override fun onAdClicked() = println("$name: clicked")
        override fun onAdDismissed() = println("$name: dismissed")
    }

    /**
     * Polls every 20 ms until the condition holds or 10,000 ms pass. On timeout it returns
     * quietly, so a failed wait shows up only in later output or a later exception.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }
}
