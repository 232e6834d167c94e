/*
 * Reacts to the IMA WebView's events by updating flags on ShowFullScreenVideoIMA and reporting to
 * PlayerConfig.listener. A finished page sets pageFinished and fires onLoaded at most once,
 * guarded by impressionTracked. HTTP, network and request events only append timestamped lines to
 * the activity's infoLogs. Link clicks open through an ACTION_VIEW intent and report a tracking
 * event with videoClickIndex. Loss of the renderer destroys the view and closes the ad, and
 * failures inside the logging callbacks are swallowed so a diagnostic error cannot interrupt
 * loading.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * [WebViewClient] wired to [ShowFullScreenVideoIMA]'s WebView. Handles page-load lifecycle,
 * HTTP/network error logging, render-process loss and external links.
 */
internal class ImaWebViewClient(private val ima: ShowFullScreenVideoIMA) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            ima.pageFinished.set(true)
            // impressionTracked keeps onLoaded to a single call even if onPageFinished runs again
            // for the same view.
            if (!ima.impressionTracked.get()) {
                PlayerConfig.listener?.onLoaded()
                ima.impressionTracked.set(true)
            }
        } catch (e: Throwable) {
            // Once the user has skipped, a failure here is reported with an empty message instead
            // of code 900 with a stack trace. Either way the activity finishes.
            if (!ima.skipClicked.get())
                PlayerConfig.listener?.onError(900, " IMA - ${e.message}\n${e.stackTrace.joinToString("\n")}")
            else
                PlayerConfig.listener?.onError("")
            ima.finish()
        } finally {
            // Runs on both the success and the failure path, including after finish() was
            // requested.
            super.onPageFinished(view, url)
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        try {
            with(ima) {
                // Only logs, and the response is passed on unchanged. The `== true` check turns a
                // null request into false instead of null.
                infoLogs += "\nTS = ${System.currentTimeMillis() - startTime} HTTP Error Received - " +
                        "code=${errorResponse?.statusCode} and is MainFrame ${request?.isForMainFrame == true} and url=${request?.url}"
            }
            super.onReceivedHttpError(view, request, errorResponse)
        } catch (e: Throwable) { /* no-op */ }
    }

    /**
     * Returning true tells the system the loss was handled, so the app process is not killed. The
     * destroyed view must not be used again, so the ad is closed with the reason.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        if (view != null) {
            try {
                view.destroy()
            } catch (e: Throwable) { /* no-op */ }
        }
        ima.closeAd("WebView render process gone")
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return try {
            with(ima) {
                infoLogs += "\nTS = ${System.currentTimeMillis() - startTime} ShouldInterceptRequest Received. " +
                        "IsMainFrame=${request?.isForMainFrame} and url=${request?.url}"
            }
            // Returning the superclass result means nothing is really intercepted. Both branches
            // give the same answer, so a logging failure cannot change what loads.
            super.shouldInterceptRequest(view, request)
        } catch (e: Throwable) {
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        try {
            // If building or starting the intent throws, the catch skips the tracking call as
            // well, so the click is counted only when the launch did not throw.
            if (Uri.parse(url) != null) {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(url)
                ima.startActivity(browserIntent)
            }
            PlayerConfig.listener?.onTrackingEvent(ima.videoClickIndex, 0, 0)
        } catch (e: Throwable) { /* no-op */ }
        super.shouldOverrideUrlLoading(view, url)
        // Returning true stops the WebView from navigating itself, so the ad page stays loaded
        // while the link opens outside it.
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        try {
            // Only non-null errors are logged. The superclass call still runs when the error is
            // null.
            if (error != null) {
                with(ima) {
                    infoLogs += "\nTS = ${System.currentTimeMillis() - startTime} Network Error Received - Error is ${error.description} " +
                            "and code is ${error.errorCode} and is MainFrame ${request?.isForMainFrame == true} and url is ${request?.url} "
                }
            }
            super.onReceivedError(view, request, error)
        } catch (e: Throwable) { /* no-op */ }
    }
}
