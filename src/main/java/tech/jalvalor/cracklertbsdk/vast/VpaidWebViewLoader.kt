/*
 * Loads ready-made HTML into the VPAID player's WebView on the main thread, using the app's asset
 * folder as the base URL so that relative references resolve against bundled assets. A null page,
 * or a failure while loading, ends the ad through finishWithError with code 0 and an empty
 * message.
 */
package tech.jalvalor.cracklertbsdk.vast

import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager

class VpaidWebViewLoader(
    private val vpaid: ShowFullScreenVideoVPAID
) : (String?) -> Unit {

    override fun invoke(html: String?) = loadHtmlAsync(html)

    private fun loadHtmlAsync(html: String?) {
        if (html == null) {
            vpaid.finishWithError(0, "")
            return
        }
        // The null check runs on the calling thread, and only the WebView call is posted, because
        // WebView methods must run on the main thread.
        ThreadManager.runOnMainThread { loadHtml(vpaid, html) }
    }

    companion object {
        private fun loadHtml(vpaid: ShowFullScreenVideoVPAID, html: String) {
            try {
                vpaid.webView?.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
            } catch (_: Throwable) {
                vpaid.finishWithError(0, "")
            }
        }
    }
}
