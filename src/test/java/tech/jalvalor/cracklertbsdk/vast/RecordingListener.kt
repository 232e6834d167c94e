/*
 * Provides a listener that turns each ad callback into a short string in one list, and a helper
 * that pumps the Robolectric main looper until a condition holds. Player tests compare that list
 * with an expected sequence, so each callback's string, arguments included, is part of what they
 * assert.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Records what reaches the names that the rewarded ad's tracker overrides, as the players' tests read it. */
open class RecordingListener : AdEventListener {
    /**
     * Entries are appended in call order, and tests compare the whole list, so both order and
     * duplicates matter.
     */
    val events = mutableListOf<String>()
    override fun notifyAdDisplayed() { events += "displayed" }
    override fun onAdResized(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) { events += "started:$pWidth,$pHeight,$iconVis,$muted" }
    override fun onAdImpression() { events += "impression" }
    override fun onAdViewabilityGenerated() { events += "viewable" }
    override fun fireIndexedTrackers(seconds: Int) { events += "progress:$seconds" }
    override fun onFirstQuartile() { events += "q1" }
    override fun onMidpoint() { events += "q2" }
    override fun onThirdQuartile() { events += "q3" }
    override fun onComplete() { events += "complete" }
    override fun onRewardEarned() { events += "ended" }
    override fun onMute() { events += "mute" }
    override fun onUnmute() { events += "unmute" }
    override fun onPause() { events += "pause" }
    override fun onResume() { events += "resume" }
    override fun onSkipClicked() { events += "skipTap" }
    override fun onSkip() { events += "skip" }
    override fun onAdCreativeView(index: Int) { events += "endCard:$index" }
    override fun sendCompanionTrackers() { events += "privacy" }
    override fun onAdClickThrough(index: Int, x: Int, y: Int) { events += "click:$index,$x,$y" }
    override fun fireTrackingUrls(urls: ArrayList<String>) { events += "urls:$urls" }
    /**
     * An empty message records a normal close; any other text is recorded only as an error close,
     * and the message itself is dropped.
     */
    override fun onAdClosed(msg: String) { events += if (msg.isEmpty()) "closed" else "closed:error" }
    override fun onRenderError(code: Int, errMsg: String) { events += "error:$code" }
}

/** Runs the main looper's due tasks until [done], while assets are read on the background thread. */
fun idleUntil(done: () -> Boolean) {
    // Gives up after 400 rounds with a 5 ms sleep in each, so it waits at least two seconds; the
    // sleep gives background work time to finish between idles.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}
