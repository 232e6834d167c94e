package tech.jalvalor.cracklertbsdk.vast

import android.app.Activity
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Chrome client of a player's page: nobody is there to answer its script dialogs, so each is confirmed at once. */
class ShowVideoChromeClient(@Suppress("unused") private val activity: Activity) : WebChromeClient() {
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?) = confirm(result)

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?) = confirm(result)

    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?) = confirm(result)

    private fun confirm(result: JsResult?): Boolean {
        result?.confirm()
        return true
    }
}
