/*
 * Turns a string into bytes for sending, using GZIP and AES/GCM with URL-safe Base64 according to
 * the global encryption switch and the constructor's mode. Both encrypting paths make a fresh
 * 12-byte IV and put it before the ciphertext and its 128-bit tag. Only mode 1 gives the Base64(IV
 * + Encrypted(GZIP(string))) text that CipherDecoder.decryptAndDecompress reads. Any failure
 * becomes a one-byte zero array.
 */
package tech.jalvalor.cracklertbsdk.core.domain.encryptor

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

/**
 * encryptionKey goes straight into SecretKeySpec, so it needs an AES key length (16, 24 or 32
 * bytes) or cipher.init throws and the fallback array comes back.
 */
public class CipherEncoder(@JvmField public val encryptionKey: ByteArray, @JvmField public val mode: Int) {
    /**
     * Encodes [stream]. With encryption enabled, mode 0 encrypts and then compresses,
     * mode 1 compresses and then encrypts, any other mode only compresses.
     */
    public fun encrypt(stream: String): ByteArray {
        return runCatching {
            // The flag is read on each call, so switching it changes the output of encoders that
            // already exist.
            return if (AdUtils.encryptionEnabled.get()) {
                when (mode) {
                    0 -> encryptRaw(stream, encryptionKey)
                    1 -> compressAndEncrypt(stream, encryptionKey)
                    else -> compressGzip(stream)
                }
            } else {
                compressGzip(stream)
            }
        }.getOrElse { throwable ->
            AdEventLogger.logError(
                tag = "",
                message = throwable.toString(),
                methodName = "encrypt"
            )

            // Callers can tell this failure result from real output only by its size and content:
            // one byte of value 0.
            ByteArray(1)
        }
    }

    public companion object {
        @JvmStatic
        public fun compressAndEncrypt(inputString: String, encryptionKey: ByteArray): ByteArray {
            return runCatching {
                /* compress input string first */
                val gzipData = compressGzip(inputString)

                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val keySpec = SecretKeySpec(encryptionKey, "AES")
                // A new random IV on every call keeps an IV from being reused with the same key,
                // which GCM depends on.
                val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec)

                val cipherText = cipher.doFinal(gzipData)
                // For example, 20 gzip bytes give 12 + 20 + 16 = 48 bytes before Base64.
                val combinedData = iv + cipherText
                val encodedDataString = Base64.encodeToString(combinedData, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

                return encodedDataString.toByteArray(Charsets.UTF_8)
            }.getOrElse { ByteArray(1) }
        }

        @JvmStatic
        public fun compressGzip(data: String): ByteArray {
            return runCatching {
                val byteArrayOutputStream = ByteArrayOutputStream()
                val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
                // use closes the GZIP stream, which writes its trailer, so the buffer is complete
                // only after this line.
                gzipOutputStream.use { gzipStream -> gzipStream.write(data.toByteArray()) }
                return byteArrayOutputStream.toByteArray()
            }.getOrElse { ByteArray(1) }
        }

        @JvmStatic
        public fun encryptRaw(stream: String, encryptionKey: ByteArray): ByteArray {
            return runCatching {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val keySpec = SecretKeySpec(encryptionKey, "AES")
                val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec)

                val plainBytes = stream.toByteArray(Charsets.UTF_8)
                val cipherText = cipher.doFinal(plainBytes)
                val encrypted = iv + cipherText
                val encodedString = Base64.encodeToString(encrypted, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                // The Base64 text itself is gzipped here, so this output is binary GZIP data, not
                // Base64.
                return compressGzip(encodedString)
            }.getOrElse { ByteArray(1) }
        }
    }
}
