package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker

/** Reports a banner's view as viewable to the wrapper that loaded it. */
internal class BannerViewabilityListener(private val ad: BannerAdView) : ViewabilityTracker.Listener {
    override fun onViewable() {
        ad.listener?.onAdViewabilityGenerated()
    }
}
