/*
 * Encoder mode and the process-wide encryption flag together choose the payload format, and the
 * checks decode each format by hand or through the decoder. Every test uses the key from
 * ApiRequests, and @After turns encryption back on because the flag is shared with other tests.
 * Bad input to the decoder yields "" instead of an exception. The last test compares the strict
 * and lenient JSON settings on the same inputs.
 */
package tech.jalvalor.cracklertbsdk

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.CipherDecoder
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.CipherEncoder
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

/** The payload rules: the encoder's modes, the decoder on bad input, strict and lenient JSON. */
@RunWith(RobolectricTestRunner::class)
class CipherCodecTest {
    private val key = ApiRequests.encryptionKey
    private val text = """{"adUnitId":"unit-1","bidFloor":1.5}"""

    /**
     * The flag is global, so leaving it off would change what every later encoder in the run
     * produces.
     */
    @After
    fun restore() = AdUtils.encryptionEnabled.set(true)

    @Test
    fun encoderModesFollowTheEncryptionFlag() {
        val decoder = CipherDecoder(key)
        // Mode 1 with encryption on is what the decoder reads back to the same text.
        assertEquals(text, decoder.decrypt(CipherEncoder(key, 1).encrypt(text)))
        // Mode 0: GZIP around Base64(IV + AES-GCM(text)).
        val inner = Base64.getUrlDecoder().decode(CipherDecoder.decompressGzip(CipherEncoder(key, 0).encrypt(text)))
        // The first 12 bytes are the IV and the rest is ciphertext with a 128-bit tag, which is
        // how mode 0 is decrypted by hand.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, inner, 0, 12))
        assertEquals(text, String(cipher.doFinal(inner, 12, inner.size - 12)))
        // Any other mode, or encryption off, is plain GZIP.
        assertEquals(text, String(CipherDecoder.decompressGzip(CipherEncoder(key, 2).encrypt(text))))
        AdUtils.encryptionEnabled.set(false)
        // With the flag off, mode 1 is plain GZIP as well.
        assertEquals(text, String(CipherDecoder.decompressGzip(CipherEncoder(key, 1).encrypt(text))))
        // The decoder still returns the original text for a plain GZIP payload.
        assertEquals(text, decoder.decrypt(CipherEncoder(key, 1).encrypt(text)))
    }

    @Test
    fun decoderGivesEmptyTextForBadInput() {
        val good = CipherEncoder(key, 1).encrypt(text)
        // Swaps one byte near the end between 'A' and 'B', so the Base64 stays valid but the
        // decrypted data no longer checks out.
        val tampered = good.copyOf().also { it[it.size - 3] = if (it[it.size - 3] == 'A'.code.toByte()) 'B'.code.toByte() else 'A'.code.toByte() }
        // Each malformed input must give "", never an exception.
        for (bad in listOf("not base64 !".toByteArray(), "c2hvcnQ".toByteArray(), tampered)) {
            assertEquals("", CipherDecoder(key).decrypt(bad))
        }
        // A different 16-byte key must also give "" for a payload that decodes under the right
        // key.
        assertEquals("", CipherDecoder("ANOTHER_16_BYTES".toByteArray()).decrypt(good))
        assertNotEquals("", CipherDecoder(key).decrypt(good))
    }

    @Test
    fun strictJsonRejectsWhatLenientJsonReads() {
        // One answer has an unknown field and one an unquoted key: strict JSON throws on both, and
        // lenient JSON reads price 1.5 from both.
        for (answer in listOf("""{"price":1.5,"unknownField":1}""", """{price:1.5}""")) {
            assertThrows(SerializationException::class.java) {
                ApiRequests.json.decodeFromString(BidResponse.serializer(), answer)
            }
            assertEquals(1.5, ApiRequests.lenientJson.decodeFromString(BidResponse.serializer(), answer).price)
        }
    }
}
