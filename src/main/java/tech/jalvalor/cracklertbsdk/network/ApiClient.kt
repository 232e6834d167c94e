package tech.jalvalor.cracklertbsdk.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.CipherDecoder
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.CipherEncoder

/** Sends one encoded request to the ad server. */
internal object ApiClient {

    /**
     * Writes [body] (a JSONObject or JSONArray) through [encoder]. Returns the answer, passed
     * through [decoder] when one is given, or null when the server answers other than 200.
     */
    suspend fun request(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: Any,
        encoder: CipherEncoder,
        decoder: CipherDecoder? = null
    ): Any? = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(encoder.encrypt(body.toString())) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val answer = connection.inputStream.use { it.readBytes() }
            decoder?.decrypt(answer) ?: answer.toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }
}
