package tech.jalvalor.cracklertbsdk.vast

import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager

/** Counts the skip offset down once a second, then shows the skip button. */
internal class SkipCountdownTask(private val video: ShowFullScreenVideo) : Runnable {
    override fun run() {
        if (video.skipOffset > 0) {
            video.skipOffset--
            video.skipCountdownView?.text = "${video.skipOffset}"
            ThreadManager.mainHandler.postDelayed(this, 1000)
        } else {
            video.skipCountdownTask = null
            video.showSkipButton()
        }
    }
}

/** Sends the end card's MRAID exposure four times a second while exposure tracking is on. */
internal class ExposureTask(private val video: ShowFullScreenVideo) : Runnable {
    override fun run() {
        if (video.exposureActive) {
            video.sendExposure()
            ThreadManager.mainHandler.postDelayed(this, 250)
        }
    }
}
