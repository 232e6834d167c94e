/*
 * Appends each message to vpaid.infoLogs on a new line, stamped with milliseconds since
 * vpaid.startTime.
 */
package tech.jalvalor.cracklertbsdk.vast

/** Appends a timestamped line to [ShowFullScreenVideoVPAID.infoLogs]. */
internal class VpaidLogAppender(private val vpaid: ShowFullScreenVideoVPAID) : (String) -> Unit {
    override fun invoke(message: String) {
        vpaid.infoLogs += " \n TS = ${System.currentTimeMillis() - vpaid.startTime} $message"
    }
}
