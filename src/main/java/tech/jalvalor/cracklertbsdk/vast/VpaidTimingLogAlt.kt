/*
 * Appends a message to the VPAID player's info log, prefixed with a space, a line break and the
 * milliseconds elapsed since startTime.
 */
package tech.jalvalor.cracklertbsdk.vast

class VpaidTimingLogAlt(
    private val shell: ShowFullScreenVideoVPAID
) : (String) -> Unit {
    override fun invoke(msg: String) {
        shell.infoLogs = shell.infoLogs +
            " \n TS = ${System.currentTimeMillis() - shell.startTime} $msg"
    }
}
