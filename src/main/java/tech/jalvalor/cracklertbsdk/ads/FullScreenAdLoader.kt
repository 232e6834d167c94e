package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.vast.AdEventListener

/**
 * Shows a static ad's markup full screen, in a WebView laid over the activity, with a close control
 * (after the skip timer of [renderingParams], if it has one) and, when [privacyIconDisplay] is set,
 * the privacy icon that opens the ad opt-out page. [listener] hears the page shown and its
 * impression, each click, the close and a page that fails.
 */
internal class FullScreenAdLoader(
    private val context: Context,
    private val adm: String,
    private val renderingParams: String,
    private val privacyIconDisplay: Boolean,
) {
    var listener: AdEventListener? = null
    private var container: FrameLayout? = null
    private var shown = false

    fun show(activity: Activity) {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (shown) return
                shown = true
                listener?.onAdShown()
                listener?.onAdImpression()
            }

            @Suppress("OVERRIDE_DEPRECATION") // the WebResourceRequest form hands on to this one
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                listener?.onClick(-1, 0, 0)
                open(activity, url)
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) close(error.errorCode, error.description.toString())
            }
        }
        val close = Button(activity).apply {
            text = "Close"
            setOnClickListener { close(0, "") }
        }
        val layout = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        if (privacyIconDisplay) {
            val privacy = Button(activity).apply {
                text = "i"
                setOnClickListener {
                    listener?.onPrivacyClick()
                    open(activity, "https://ads.example/ad-opt-out/${AdUtils.ttIdParam}")
                }
            }
            layout.addView(privacy, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
        }
        val closeDelaySec = runCatching { JSONObject(renderingParams).optJSONObject("skip")?.optJSONArray("timer")?.optInt(0) }.getOrNull() ?: 0
        if (closeDelaySec > 0) {
            close.visibility = View.INVISIBLE
            ThreadManager.runOnMainThreadWithDelayed({ close.visibility = View.VISIBLE }, closeDelaySec * 1000L)
        }
        activity.addContentView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        container = layout
        webView.loadDataWithBaseURL(null, adm, "text/html", "UTF-8", null)
    }

    /** Takes the ad off the activity; a [code] other than 0 reports the page as failed. */
    private fun close(code: Int, message: String) {
        val layout = container ?: return
        container = null
        (layout.parent as? ViewGroup)?.removeView(layout)
        (layout.getChildAt(0) as? WebView)?.destroy()
        if (code != 0) listener?.onError(code, message) else listener?.onAdClosed("")
    }

    private fun open(activity: Activity, url: String) {
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
