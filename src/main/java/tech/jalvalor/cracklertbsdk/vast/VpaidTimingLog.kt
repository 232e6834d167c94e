/*
 * Appends a message to the VPAID player's info log, prefixed with a space, a line break and the
 * milliseconds elapsed since startTime.
 */
package tech.jalvalor.cracklertbsdk.vast

class VpaidTimingLog(
    private val vpaid: ShowFullScreenVideoVPAID
) : (String) -> Unit {
    override fun invoke(msg: String) {
        vpaid.infoLogs = vpaid.infoLogs +
            " \n TS = ${System.currentTimeMillis() - vpaid.startTime} $msg"
    }
}
