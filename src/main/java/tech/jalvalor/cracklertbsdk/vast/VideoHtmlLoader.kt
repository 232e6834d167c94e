/*
 * Fills the video player's HTML template with the video type, mute attribute and video source,
 * then loads it into the player's WebView against its asset base URL. A locally stored video takes
 * priority over the cached URL, and the cached URL is used only while the network is available.
 * Otherwise, or when the template is null or any step throws, the listener gets error 900 and the
 * player finishes.
 */
package tech.jalvalor.cracklertbsdk.vast

class VideoHtmlLoader(
    private val assetName: String,
    private val video: ShowFullScreenVideo,
    private val videoType: String,
    private val cachedVideoUrl: String,
) : (String?) -> Unit {

    override fun invoke(html: String?) {
        if (html == null) {
            PlayerConfig.listener?.onAdFailed(900, "Failed to read $assetName from assets")
            video.finish()
            return
        }
        try {
            val updatedHtml = html
                .replace("VIDEO_TYPE", videoType)
                .replace("MUTE_PLACEHOLDER", if (video.muted.get()) "muted" else "")
            val finalHtml = when {
                video.localVideoUrl != "" -> updatedHtml.replace("URL_PLACEHOLDER", video.localVideoUrl)
                video.networkAvailable.get() -> updatedHtml.replace("URL_PLACEHOLDER", cachedVideoUrl)
                else -> {
                    PlayerConfig.listener?.onAdFailed(900, "NETWORK ISSUE FAILED TO CACHE Video Ad ")
                    video.finish()
                    return
                }
            }
            // Stamped only after a source URL has been chosen, so the early failure exits never
            // set it.
            video.renderStartTime = System.currentTimeMillis()
            video.webView?.loadDataWithBaseURL(video.assetBaseUrl, finalHtml, "text/html", "UTF-8", null)
        } catch (th: Throwable) {
            PlayerConfig.listener?.onAdFailed(900, "${th.message}\n${th.stackTrace.joinToString("\n")}")
            video.finish()
        }
    }
}
