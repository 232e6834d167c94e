/*
 * Appends a message to the video player's log buffer, prefixed with the milliseconds elapsed since
 * startTime.
 */
package tech.jalvalor.cracklertbsdk.vast

class VideoTimingLogger(private val video: ShowFullScreenVideo) : (String) -> Unit {
    override fun invoke(msg: String) {
        video.logBuffer += "\nTS = ${System.currentTimeMillis() - video.startTime} $msg"
    }
}
