package tech.jalvalor.cracklertbsdk.vast

/**
 * What the full-screen players report, through [PlayerConfig.listener].
 *
 * The players name one event in several ways. Each name hands the event on, by its default body,
 * towards the names that the trackers override, so an implementer overrides one name per event.
 * Each chain ends in a name whose default does nothing.
 */
interface AdEventListener {
    // The ad's page is up.
    fun onInit() = onAdShown()
    fun onAdReady() = onAdShown()
    fun onLoaded() = onAdShown()
    fun onAdLoaded() = onAdShown()
    fun onAdShown() = notifyAdDisplayed()
    fun notifyAdDisplayed() {}

    // The video has started, with the player's size, the privacy icon's display and the mute state.
    fun onVideoReady(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) = onVideoStarted(pWidth, pHeight, iconVis, muted)
    fun onAdStart(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) = onVideoStarted(pWidth, pHeight, iconVis, muted)
    fun onAdStarted(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) = onVideoStarted(pWidth, pHeight, iconVis, muted)
    fun onVideoStarted(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) = onAdResized(pWidth, pHeight, iconVis, muted)
    fun onAdResized(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) {}

    fun onImpression() = onAdImpression()
    fun onAdImpression() {}

    fun onAdViewabilityGenerated() {}

    fun onProgress(second: Int) = fireIndexedTrackers(second)
    fun fireIndexedTrackers(seconds: Int) {}

    fun onFirstQuartile() {}
    fun onMidpoint() {}
    fun onThirdQuartile() {}

    fun onVideoComplete() = onVideoCompleted()
    fun onVideoCompleted() {
        onComplete()
        onAdEnded()
    }
    fun onComplete() {}

    // The video is over, completed or skipped.
    fun onAdEnded() = onRewardEarned()
    fun onRewardEarned() {}

    fun onMute() = onMuted()
    fun onMuted() {}
    fun onUnmute() = onUnmuted()
    fun onUnmuted() {}

    fun onAdPaused() = onPaused()
    fun onPaused() = onPause()
    fun onPause() {}
    fun onResumed() = onAdResumed()
    fun onAdResumed() = onResume()
    fun onResume() {}

    // The skip button was tapped; apart from it, a skip before the video's end is reported as skipped.
    fun onSkipClick() = onSkipClicked()
    fun onSkipClicked() {}
    fun onSkipConfirmed() = onSkipped()
    fun onSkipped() = onSkip()
    fun onSkip() {}

    // An end card is shown, by its index.
    fun onEndCardShown(index: Int) = onEndCardChanged(index)
    fun onEndCardChanged(index: Int) = onCompanionShown(index)
    fun onCompanionShown(index: Int) = onAdCreativeView(index)
    fun onAdCreativeView(index: Int) {}

    fun onPrivacyClick() = onIconClicked()
    fun onIconClicked() = sendCompanionTrackers()
    fun sendCompanionTrackers() {}

    // A click; index -1 is the video, others the end card's.
    fun onClick(index: Int, x: Int, y: Int) = onClicked(index, x, y)
    fun onEndCardClick(index: Int, x: Int, y: Int) = onClicked(index, x, y)
    fun onTrackingEvent(index: Int, x: Int, y: Int) = onClicked(index, x, y)
    fun onClicked(companionIndex: Int, x: Int, y: Int) = onAdClickThrough(companionIndex, x, y)
    fun onAdClickThrough(index: Int, x: Int, y: Int) {}

    fun onUserIntentToLeaveApp() {}

    fun onTrackingUrls(urls: ArrayList<String>) = fireTrackingUrls(urls)
    fun fireTrackingUrls(urls: ArrayList<String>) {}

    fun onLog(msg: String) = onWarning(msg)
    fun onWarning(msg: String) {}

    // The ad was closed; a non-empty message tells what went wrong while it showed.
    fun onClose(msg: String) = onAdClosed(msg)
    fun onAdClosed(msg: String) {}

    // The ad failed to render.
    fun reportError(code: Int, errMsg: String) = onError(code, errMsg)
    fun onAdFailed(code: Int, errMsg: String) = onError(code, errMsg)
    fun onError(code: Int, errMsg: String) = onRenderError(code, errMsg)
    fun onRenderError(code: Int, errMsg: String) {}

    // The end card failed after the video: the ad closes.
    fun onEndCardFailed(msg: String) = onError(msg)
    fun onError(msg: String) = onAdClosed(msg)
}
