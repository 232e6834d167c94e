package tech.jalvalor.cracklertbsdk.core.domain.manager

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.ErrorLog
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.trackers.UrlRetryLoop

/** Posts the SDK's logs to the ad server while [logEnabled] is on, and fires tracker URLs. */
internal object AdEventLogger {
    /** Set from the bid's logEnabled flag. */
    val logEnabled = AtomicBoolean(false)

    fun log(tracker: String, message: String, demandPartner: String) {
        post(ErrorLog(tracker, message, demandPartner))
    }

    fun logEvent(id: String, message: String, demandPartner: String) = log(id, message, demandPartner)

    /** Callers name either tag and methodName, or data and source. */
    fun logError(message: String, tag: String = "", methodName: String = "", data: String = "", source: String = "") {
        post(ErrorLog(tag.ifEmpty { data }, message, "", methodName.ifEmpty { source }))
    }

    /** Fires [url] in the background, retrying with back-off until it answers 200 or 204. */
    fun sendTracker(url: String?) {
        if (url.isNullOrBlank()) return
        ThreadManager.sdkIOScope.launch { UrlRetryLoop(url, Ref.IntRef(), 3).run() }
    }

    private fun post(errorLog: ErrorLog) {
        if (!logEnabled.get()) return
        ThreadManager.sdkIOScope.launch {
            // A log that can't be sent is dropped; logging it again would loop.
            runCatching { ApiRequests.postErrorLogs(listOf(errorLog)) }
        }
    }

    fun track(url: String?) = sendTracker(url)
}
