/*
 * Checks alias routing in AdEventListener. Players call many names for one event, and the
 * interface's defaults send each name to the single method a tracker overrides. InterstitialSide
 * records what reaches the names the interstitial's tracker overrides, and RecordingListener is
 * checked alongside it. The table pairs each player-facing call with the one event it must
 * produce. The last test runs the table against a listener that overrides nothing.
 */
package tech.jalvalor.cracklertbsdk.vast

import org.junit.Assert.assertEquals
import org.junit.Test

class AdEventListenerTest {
    /** Records what reaches the names that the interstitial's tracker overrides. */
    class InterstitialSide : AdEventListener {
        val events = mutableListOf<String>()
        override fun onAdShown() { events += "displayed" }
        override fun onVideoStarted(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) { events += "started:$pWidth,$pHeight,$iconVis,$muted" }
        override fun onCompanionShown(index: Int) { events += "endCard:$index" }
        override fun onIconClicked() { events += "privacy" }
        override fun onComplete() { events += "complete" }
        override fun onMuted() { events += "mute" }
        override fun onUnmuted() { events += "unmute" }
        override fun onSkipped() { events += "skip" }
        override fun onPaused() { events += "pause" }
        override fun onAdResumed() { events += "resume" }
        override fun onClicked(companionIndex: Int, x: Int, y: Int) { events += "click:$companionIndex,$x,$y" }
        /**
         * An empty message is a normal close, and any other message is tagged closed:error.
         */
        override fun onAdClosed(msg: String) { events += if (msg.isEmpty()) "closed" else "closed:error" }
        override fun onError(code: Int, errMsg: String) { events += "error:$code" }
        override fun onTrackingUrls(urls: ArrayList<String>) { events += "urls:$urls" }
        override fun onProgress(second: Int) { events += "progress:$second" }
    }

    /**
     * Overloads share names: onError with a String is a close while onError with a code is an
     * error, and onTrackingEvent with three ints is a click.
     */
    private val playerCalls: List<Pair<String, (AdEventListener) -> Unit>> = listOf(
        "displayed" to { it.onInit() }, "displayed" to { it.onAdReady() },
        "displayed" to { it.onLoaded() }, "displayed" to { it.onAdLoaded() },
        "started:1,2,none,true" to { it.onVideoReady("1", "2", "none", true) },
        "started:1,2,none,true" to { it.onAdStart("1", "2", "none", true) },
        "started:1,2,none,true" to { it.onAdStarted("1", "2", "none", true) },
        "endCard:2" to { it.onEndCardShown(2) }, "endCard:2" to { it.onEndCardChanged(2) },
        "privacy" to { it.onPrivacyClick() },
        "complete" to { it.onVideoComplete() }, "complete" to { it.onVideoCompleted() }, "complete" to { it.onComplete() },
        "mute" to { it.onMute() }, "unmute" to { it.onUnmute() },
        "skip" to { it.onSkipConfirmed() }, "skip" to { it.onSkipped() },
        "pause" to { it.onAdPaused() }, "pause" to { it.onPaused() },
        "resume" to { it.onResumed() }, "resume" to { it.onAdResumed() },
        "click:-1,3,4" to { it.onClick(-1, 3, 4) }, "click:-1,3,4" to { it.onEndCardClick(-1, 3, 4) },
        "click:-1,3,4" to { it.onTrackingEvent(-1, 3, 4) },
        "closed" to { it.onClose("") }, "closed" to { it.onAdClosed("") },
        "closed" to { it.onError("") }, "closed" to { it.onEndCardFailed("") },
        "error:402" to { it.reportError(402, "slow") }, "error:402" to { it.onAdFailed(402, "slow") },
        "error:402" to { it.onError(402, "slow") },
        "urls:[u]" to { it.onTrackingUrls(arrayListOf("u")) }, "progress:3" to { it.onProgress(3) },
    )

    @Test
    fun everyNameThePlayersCallReachesBothTrackersOnce() {
        // Fresh listeners per call mean each entry is checked alone, so an alias that reached its
        // target twice would show two events.
        for ((event, call) in playerCalls) {
            val interstitial = InterstitialSide().also(call)
            val rewarded = RecordingListener().also(call)
            assertEquals(event, listOf(event), interstitial.events)
            // The rewarded side may add "ended" after a completion, so it is dropped before
            // comparing.
            assertEquals(event, listOf(event), rewarded.events.filter { it != "ended" })
        }
    }

    @Test
    fun aVideoThatPlaysToItsEndEndsTheAdButATappedSkipIsNoSkip() {
        val rewarded = RecordingListener()
        rewarded.onVideoComplete()
        rewarded.onSkipClick()
        // onSkipClick records skipTap, so a tap on the skip control stays apart from the confirmed
        // skip.
        assertEquals(listOf("complete", "ended", "skipTap"), rewarded.events)
    }

    @Test
    fun aListenerThatOverridesNothingHearsEveryNameWithoutLooping() {
        // If any two defaults forwarded to each other, these calls would recurse until a
        // StackOverflowError, so finishing with no assertion is the check.
        val silent = object : AdEventListener {}
        playerCalls.forEach { (_, call) -> call(silent) }
        silent.onSkipClick(); silent.onImpression(); silent.onLog("x"); silent.onUserIntentToLeaveApp()
    }
}
