/*
 * Builds and sends the SDK's two POST calls, a bid request and a batch of error logs, through
 * ApiClient.request. Each call serialises its model with the strict json instance and wraps the
 * text in an org.json object or array. It then hands that value to ApiClient with fixed headers
 * and a CipherEncoder built from the shared encryptionKey, and only the bid call also passes a
 * CipherDecoder. The base URL is read from SdkConfig.serverUrl at call time.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.service

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.SdkConfig
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.ErrorLog
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.CipherDecoder
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.CipherEncoder
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.network.ApiClient

internal object ApiRequests {

    /**
     * Strict settings: an unknown key or non-standard JSON fails, and default-valued properties
     * are still written out.
     */
    val json = Json {
        ignoreUnknownKeys = false
        isLenient = false
        encodeDefaults = true
    }

    /**
     * Tolerant counterpart that skips unknown keys and accepts relaxed JSON syntax.
     */
    val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * UTF-8 bytes of a fixed literal, shared by every encoder and decoder built in this object.
     */
    val encryptionKey = "AES_KEY_16_BYTES".toByteArray(Charsets.UTF_8)

    suspend fun postBidRequest(
        sdkConfig: SdkConfig,
        bidRequest: BidRequest
    ): Any? {
        val url = "${SdkConfig.serverUrl}/getBid/v4"
        // The en and gz-en headers both carry the current encryption flag as "true" or "false",
        // read once per call.
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Accept-Encoding" to "gzip",
            "Content-Encoding" to "gzip",
            "Connection" to "close",
            "Adf" to sdkConfig.adf,
            "hs" to AdUtils.hsValue,
            "en" to AdUtils.encryptionEnabled.get().toString(),
            "gz-en" to AdUtils.encryptionEnabled.get().toString(),
        )
        // Encoding to a string and re-parsing gives ApiClient an org.json value; a serialization
        // error is not caught here and reaches the caller.
        val jsonObject =
            JSONObject(json.encodeToString(BidRequest.serializer(), bidRequest))
        val encoder = CipherEncoder(encryptionKey, 1)
        val decoder = CipherDecoder(encryptionKey)
        return ApiClient.request(
            url,
            "POST",
            headers,
            jsonObject,
            encoder,
            decoder
        )
    }

    suspend fun postErrorLogs(errorLogs: List<ErrorLog>): Any? {
        val url = "${SdkConfig.serverUrl}/logger/v2"
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Accept-Encoding" to "gzip",
            "Content-Encoding" to "gzip",
            "Connection" to "close",
        )
        val jsonArray =
            JSONArray(json.encodeToString(ListSerializer(ErrorLog.serializer()), errorLogs))
        // No decoder is passed here, unlike the bid request.
        val encoder = CipherEncoder(encryptionKey, 0)

        return ApiClient.request(
            url,
            "POST",
            headers,
            jsonArray,
            encoder
        )
    }
}
