package tech.jalvalor.cracklertbsdk.core.domain.encryptor

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

/** Decrypts and decompresses payloads using AES/GCM and GZIP. */
public class CipherDecoder(@JvmField public val decryptionKey: ByteArray) {
    /**
     * Decrypts and decompresses a [stream] of bytes.
     * When encryption is enabled, the stream is expected in the format Base64(IV + Encrypted(GZIP(string)))
     * and is decrypted with the decryption key given at construction; otherwise it is plain GZIP data.
     * Uses URL_SAFE | NO_PADDING | NO_WRAP for Base64 decoding.
     * @param stream The byte array to decode.
     * @return The original uncompressed string, or empty string on error.
     */
    public fun decrypt(stream: ByteArray): String {
        // Only failures outside decryptAndDecompress reach onFailure, because that function
        // catches its own errors and returns an empty string.
        runCatching {
            if (AdUtils.encryptionEnabled.get()) {
                // This is a non-local return, so with encryption enabled the plain GZIP path below
                // is never tried, even on an empty result.
                return decryptAndDecompress(stream, decryptionKey)
            }
        }.onFailure { throwable ->
            AdEventLogger.logError(
                tag = "",
                message = throwable.toString(),
                methodName = "decrypt"
            )

            return ""
        }
        // Reached only with encryption disabled. decompressGzip logs its own failures and returns
        // an empty array instead of throwing.
        return runCatching { decompressGzip(stream).toString(Charsets.UTF_8) }.getOrDefault("")
    }

    public companion object {
        @JvmStatic
        public fun decryptAndDecompress(stream: ByteArray, decryptionKey: ByteArray): String {
            return runCatching {
                // These flags must match CipherEncoder's Base64 encoding, or decoding throws and
                // an empty string is returned.
                val base64Decoded = Base64.decode(stream, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                // The first 12 bytes are the IV, the rest is the ciphertext with its tag
                val iv = base64Decoded.copyOfRange(0, 12)
                // Input decoding to fewer than 12 bytes throws above. Example: 40 decoded bytes
                // give a 12-byte IV and 28 ciphertext bytes, the last 16 being the tag.
                val cipherText = base64Decoded.copyOfRange(12, base64Decoded.size)

                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val keySpec = SecretKeySpec(decryptionKey, "AES")
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.DECRYPT_MODE, keySpec, spec)
                // Throws when the tag does not verify, as with a wrong key or altered bytes, so no
                // unverified plaintext is returned.
                val decryptedData = cipher.doFinal(cipherText)
                val decryptedDecompressedData = decompressGzip(decryptedData)
                return decryptedDecompressedData.toString(Charsets.UTF_8)
            }.getOrElse { e ->
                AdEventLogger.logError(
                    tag = "",
                    message = e.toString(),
                    methodName = "unzipAndDecrypt"
                )
                ""
            }
        }

        @JvmStatic
        public fun decompressGzip(compressedData: ByteArray): ByteArray {
            return runCatching {
                val byteArrayOutputStream = ByteArrayOutputStream()
                val gzipInputStream = GZIPInputStream(ByteArrayInputStream(compressedData))

                gzipInputStream.use { it.copyTo(byteArrayOutputStream) }

                byteArrayOutputStream.toByteArray()
            }.getOrElse { e ->
                AdEventLogger.logError(
                    tag = "",
                    message = e.toString(),
                    methodName = "decompressGzip"
                )
                ByteArray(0)
            }
        }
    }
}
