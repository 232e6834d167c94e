package tech.jalvalor.cracklertbsdk.trackers

import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlinx.coroutines.delay

/**
 * Coroutine-friendly lambda body that does the actual HTTP retry.
 *
 * Semantics:
 *  - Try up to [maxAttempts] against [urlString].
 *  - Succeed if a connection completes and returns HTTP 200 or 204.
 *  - On failure, back off exponentially (`1000 * 2^attempts` ms) via
 *    [kotlinx.coroutines.delay].
 */
internal class UrlRetryLoop(
    private val urlString: String,
    private val attempts: Ref.IntRef,
    private val maxAttempts: Int,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run() {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            while (attempts.element < maxAttempts) {
                var success = false
                try {
                    connection = url.openConnection() as HttpURLConnection
                    connection.apply {
                        this.connectTimeout = 15000
                        this.readTimeout = 15000
                        this.addRequestProperty("Connection", "close")
                        requestMethod = "GET"
                        connect()
                    }
                    val responseCode = connection.responseCode
                    success = responseCode == HttpURLConnection.HTTP_OK ||
                        responseCode == HttpURLConnection.HTTP_NO_CONTENT
                } catch (_: Throwable) {
                    success = false
                }
                connection?.disconnect()
                if (success) return
                delay(1000L * 2.0.pow(attempts.element.toDouble()).toLong())
                attempts.element++
            }
        } catch (_: Throwable) {
            // Swallow — a failing tracker must not break ad display.
        } finally {
            connection?.disconnect()
        }
    }
}
