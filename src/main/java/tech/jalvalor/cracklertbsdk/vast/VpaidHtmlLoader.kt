/*
 * Fills the VPAID template with the creative source, the mute attribute and, for SIMID ads, the
 * SIMID creative URL. It then loads the page into the VPAID player's WebView with no base URL and
 * arms an 8-second handshake timer on the main handler. The local file is preferred, and the
 * remote video URL is used only while the network is available. A missing template, no network, an
 * empty source or a thrown error ends the ad through finishWithError.
 */
package tech.jalvalor.cracklertbsdk.vast

import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager

class VpaidHtmlLoader(
    private val vpaid: ShowFullScreenVideoVPAID,
    private val assetName: String
) : (String?) -> Unit {

    override fun invoke(html: String?) = loadVpaidHtml(html)

    private fun loadVpaidHtml(html: String?) {
        if (html == null) {
            vpaid.finishWithError(900, "Failed to read $assetName from assets")
            return
        }
        try {
            val srcUrl = when {
                vpaid.localVideoUrl.isNotEmpty() -> vpaid.localVideoUrl
                vpaid.networkAvailable.get() -> vpaid.videoUrl
                else -> {
                    vpaid.finishWithError(900, "NETWORK ISSUE FAILED TO LOAD VPAID CREATIVE")
                    return
                }
            }

            // Only the videoUrl branch can yield an empty source, since the local branch requires
            // a non-empty value; this case fails with code 200.
            if (srcUrl.isEmpty()) {
                vpaid.finishWithError(200, "No VPAID JS url provided")
                return
            }

            var patched = html
                .replace("URL_PLACEHOLDER", srcUrl)
                .replace("MUTE_PLACEHOLDER", if (vpaid.muted.get()) "muted" else "")
            if (vpaid.isSimid) patched = patched.replace("SIMID_CREATIVE_PLACEHOLDER", vpaid.simidCreativeUrl)
            vpaid.webView?.loadDataWithBaseURL(null, patched, "text/html", "UTF-8", null)

            // Fails the ad if the creative has not loaded or handshaken within 8 seconds.
            vpaid.cancelCallback(vpaid.handshakeTimeout)
            // The previous timer is handed to cancelCallback before being replaced, so repeated
            // loads do not rely on an older timeout.
            vpaid.handshakeTimeout = Runnable { checkTimeout(vpaid) }
            ThreadManager.mainHandler.postDelayed(vpaid.handshakeTimeout!!, 8000)
        } catch (th: Throwable) {
            val sw = th.stackTrace.joinToString("\n")
            vpaid.finishWithError(900, "${th.message}\n$sw")
        }
    }

    companion object {
        private fun checkTimeout(vpaid: ShowFullScreenVideoVPAID) {
            // The ad fails with code 201 only if, after 8 seconds, no handshake has arrived and
            // the ad has not already closed.
            if (!(vpaid.handshakeReceived.get() || vpaid.closed.get())) {
                vpaid.finishWithError(201, "Timed out waiting for VPAID ad file to load/handshake")
            }
        }
    }
}
