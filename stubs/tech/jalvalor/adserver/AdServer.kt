// Stand-in for the Crackle RTB ad server (not served anywhere): a small HTTP server on a loopback port.
// POST /getBid/v4 answers with a bid from the markup it was given, POST /logger/v2 records log bodies,
// any other request is a tracker hit (recorded) or a file it holds (served by path).
package tech.jalvalor.adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The ad server on 127.0.0.1 and a free port; [url] is the base that SdkConfig.serverUrl takes. */
class AdServer(private val key: ByteArray) : AutoCloseable {
    private class Bid(val price: Double, val fields: JsonObject)

    private val bids = ConcurrentHashMap<String, CopyOnWriteArrayList<Bid>>()
    private val files = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    private val failures = ConcurrentHashMap<String, Int>()

    /** Paths with query of the GET requests, in order, failed ones too. */
    val hits = CopyOnWriteArrayList<String>()

    /** Decoded bodies of the bid requests and of the log posts. */
    val bidRequests = CopyOnWriteArrayList<String>()
    val logs = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    /** A bid of [price] with markup [adm] for [adUnitId]; [fields] are the bid's other fields. */
    fun bid(adUnitId: String, price: Double, adm: String, vararg fields: Pair<String, Any>) {
        val values = mapOf("price" to JsonPrimitive(price), "adm" to JsonPrimitive(adm)) +
            fields.associate { (name, value) -> name to toJson(value) }
        bids.getOrPut(adUnitId) { CopyOnWriteArrayList() }.add(Bid(price, JsonObject(values)))
    }

    /** Serves [body] at [path]. */
    fun file(path: String, body: ByteArray, contentType: String) {
        files[path] = body to contentType
    }

    /** Answers the next [times] requests for [path] with 503. */
    fun fail(path: String, times: Int) {
        failures[path] = times
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        if (exchange.requestMethod == "GET") hits.add(exchange.requestURI.toString())
        val failuresLeft = failures[path]
        if (failuresLeft != null) {
            if (failuresLeft > 1) failures[path] = failuresLeft - 1 else failures.remove(path)
            return exchange.sendResponseHeaders(503, -1)
        }
        when {
            exchange.requestMethod == "POST" && path == "/getBid/v4" -> {
                val encrypted = exchange.requestHeaders.getFirst("en") == "true"
                val request = String(if (encrypted) gunzip(decrypt(body)) else gunzip(body))
                bidRequests.add(request)
                val json = Json.parseToJsonElement(request).jsonObject
                val floor = json["bidFloor"]?.jsonPrimitive?.double ?: 0.0
                val bid = bids[json["adUnitId"]?.jsonPrimitive?.content]?.firstOrNull { it.price >= floor }
                    ?: return exchange.sendResponseHeaders(204, -1)
                val answer = gzip(bid.fields.toString().toByteArray())
                send(exchange, 200, if (encrypted) encrypt(answer) else answer, "application/json")
            }
            exchange.requestMethod == "POST" && path == "/logger/v2" -> {
                // Log bodies are GZIP of the JSON, or of Base64(IV + AES-GCM(JSON)) when encrypted.
                val text = String(gunzip(body))
                logs.add(if (text.startsWith("[")) text else String(decrypt(text.toByteArray())))
                send(exchange, 200, ByteArray(0), "text/plain")
            }
            else -> {
                val file = files[path] ?: return exchange.sendResponseHeaders(204, -1)
                send(exchange, 200, file.first, file.second)
            }
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun toJson(value: Any) = if (value is Number) JsonPrimitive(value) else JsonPrimitive(value.toString())

    private fun gzip(data: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(data) } }.toByteArray()

    private fun gunzip(data: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }

    /** Base64url(IV + AES-GCM(data)), without padding. */
    private fun encrypt(data: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.getUrlEncoder().withoutPadding().encode(iv + cipher.doFinal(data))
    }

    private fun decrypt(data: ByteArray): ByteArray {
        val raw = Base64.getUrlDecoder().decode(data)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
        return cipher.doFinal(raw, 12, raw.size - 12)
    }
}
