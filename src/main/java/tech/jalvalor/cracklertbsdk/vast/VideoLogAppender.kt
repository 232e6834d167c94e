package tech.jalvalor.cracklertbsdk.vast

/**
 * Appends a time-stamped entry to [ShowFullScreenVideo.logBuffer]. Each entry is prefixed with
 * the elapsed time (ms) since [ShowFullScreenVideo.startTime].
 */
internal class VideoLogAppender(private val video: ShowFullScreenVideo) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Example: startTime 1000 and now 1250 append " \n TS = 250 " followed by the message.
        video.logBuffer += " \n TS = ${System.currentTimeMillis() - video.startTime} $msg"
    }
}
