/*
 * Records an IMA diagnostic message in the activity's log string, prefixed with milliseconds
 * elapsed since startTime.
 */
package tech.jalvalor.cracklertbsdk.vast

/** Appends a time-stamped entry to [ShowFullScreenVideoIMA.infoLogs]. */
internal class ImaLogAppender(private val ima: ShowFullScreenVideoIMA) : (String) -> Unit {
    override fun invoke(msg: String) {
        ima.infoLogs += " \n TS = ${System.currentTimeMillis() - ima.startTime} $msg"
    }
}
