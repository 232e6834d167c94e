package tech.jalvalor.cracklertbsdk.vast

/**
 * Loads `video_ima.html` text into the IMA Activity's WebView, replacing the XML placeholder
 * with the VAST XML.
 *
 * If the HTML could not be read, or loading fails, the error is reported and the Activity
 * is finished. The load start time is stored in [ShowFullScreenVideoIMA.renderStartTime].
 */
internal class ImaHtmlLoader(private val ima: ShowFullScreenVideoIMA) : (String?) -> Unit {
    override fun invoke(html: String?) {
        if (html != null) {
            try {
                val adAreaHtml = html
                    .replace("XML_PLACEHOLDER", PlayerConfig.extraConfig)
                ima.renderStartTime = System.currentTimeMillis()
                // A null webView skips the load without reporting an error, and the Activity stays
                // open.
                ima.webView?.loadDataWithBaseURL(
                    ima.assetBaseUrl, adAreaHtml,
                    "text/html", "UTF-8", null,
                )
            } catch (e: Throwable) {
                PlayerConfig.listener?.onError(900, "IMA - ${e.message}\n${e.stackTrace.joinToString("\n")}")
                ima.finish()
            }
        } else {
            // Code 900 is shared by read failures and load failures.
            PlayerConfig.listener?.onError(900, "Failed to read video_ima.html from assets")
            ima.finish()
        }
    }
}
