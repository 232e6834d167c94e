package tech.jalvalor.cracklertbsdk.vast

import android.webkit.WebView
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager

/**
 * Loads the end-card page into [ShowFullScreenVideo]'s [WebView] on the main thread.
 *
 * Reports any failure (null HTML or thrown exception) to [PlayerConfig.listener] and
 * finishes the Activity.
 */
internal class VideoWebViewLoader(private val video: ShowFullScreenVideo) : (String?) -> Unit {
    override fun invoke(html: String?) {
        try {
            if (html != null) {
                // Only the load is posted to the main thread. Exceptions thrown there are handled
                // inside loadHtml, not by the catch below.
                ThreadManager.runOnMainThread { loadHtml(video, html) }
            } else {
                // A null listener skips the report, but the Activity still finishes.
                PlayerConfig.listener?.onError("")
                video.finish()
            }
        } catch (e: Throwable) {
            PlayerConfig.listener?.onError("")
            video.finish()
        }
    }

    companion object {
        /**
         * Loads [html] into [ShowFullScreenVideo.webView] via `loadDataWithBaseURL(assetBaseUrl, ...)`
         * so relative URLs inside the HTML resolve against the asset base URL.
         */
        fun loadHtml(video: ShowFullScreenVideo, html: String) {
            try {
                // A null webView makes this a no-op, with no error reported and the Activity left
                // open.
                video.webView?.loadDataWithBaseURL(
                    video.assetBaseUrl,
                    html,
                    "text/html",
                    "UTF-8",
                    null,
                )
            } catch (e: Throwable) {
                PlayerConfig.listener?.onError("")
                video.finish()
            }
        }
    }
}
