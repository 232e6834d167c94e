package tech.jalvalor.cracklertbsdk.vast

/**
 * Appends a time-stamped entry to [ShowFullScreenVideo.logBuffer], separated by "\n"
 * instead of the " \n" of [VideoLogAppender].
 */
internal class VideoLogNewlineAppender(private val video: ShowFullScreenVideo) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Example: startTime 1000 and now 1400 append "\n TS = 400 " followed by the message.
        video.logBuffer += "\n TS = ${System.currentTimeMillis() - video.startTime} $msg"
    }
}
