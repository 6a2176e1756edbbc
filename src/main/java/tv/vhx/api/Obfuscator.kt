/*
 * Encrypts and decrypts byte arrays and Base64 strings with AES/CBC/PKCS5Padding under a key built
 * in two lazy steps. KEY hashes STRING_KEY, then password decrypts CRYPTO_SECRET with KEY and
 * hashes the result. The first call to any public method runs both steps. Every call makes a new
 * Cipher with the same fixed IV, so equal inputs always give equal outputs.
 */
package tv.vhx.api

import android.util.Base64
import tv.vhx.api.analytics.AnalyticsClient
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object Obfuscator {
    private const val CRYPTO_SECRET: String = "Vq7Zbsrr4RuxbdYJwjJWtIf0pb3ddRVFtL+QgTC8t0q1/w0rhDVNBN2R3KQRR4oF"
    private const val STRING_KEY: String = "o9aJjry4F4kPtYJuCjM9dpQHcDG"
    private const val TRANSFORMATION: String = "AES/CBC/PKCS5Padding"

    private val SHA256: MessageDigest = MessageDigest.getInstance("SHA-256")

    /**
     * SHA-256 yields 32 bytes, which makes an AES-256 key; Kotlin's toByteArray encodes the string
     * as UTF-8.
     */
    private val KEY: ByteArray by lazy {
        SHA256.reset()
        SHA256.digest(STRING_KEY.toByteArray())
    }

    // The password is the SHA-256 of the reversed plaintext of the reversed secret, decrypted with KEY
    private val password: ByteArray by lazy {
        val reversedMessageBytes: ByteArray = Base64.decode(CRYPTO_SECRET.reversed(), Base64.NO_WRAP)
        val messageBytes = newCipher(KEY, Cipher.DECRYPT_MODE).doFinal(reversedMessageBytes)

        SHA256.reset()
        SHA256.digest(messageBytes.reversedArray())
    }

    private fun newCipher(key: ByteArray, mode: Int): Cipher = Cipher.getInstance(TRANSFORMATION).apply {
        // The IV is blockSize zero bytes (16 for AES) and is the same in both modes, which a round
        // trip from encrypt to decrypt depends on.
        init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(blockSize)))
    }

    private fun encrypt(input: ByteArray) = newCipher(password, Cipher.ENCRYPT_MODE).doFinal(input)

    fun decrypt(input: ByteArray) = newCipher(password, Cipher.DECRYPT_MODE).doFinal(input)

    /**
     * Unlike strDecrypt, errors from Base64 decoding or from the cipher reach the caller here.
     */
    fun decrypt(input: String) = decrypt(Base64.decode(input, Base64.NO_WRAP))
    fun strEncrypt(input: String): String? = newCipher(password, Cipher.ENCRYPT_MODE).run {
        try {
            String(Base64.encode(doFinal(input.toByteArray()), Base64.NO_WRAP))
        } catch (e: Exception) {
            AnalyticsClient.logException(Exception("Encryption Failure", e))
            null
        }
    }

    fun strDecrypt(input: String): String? = newCipher(password, Cipher.DECRYPT_MODE).run {
        try {
            // DEFAULT decoding accepts line breaks, so the NO_WRAP output of strEncrypt decodes
            // here too.
            String(doFinal(Base64.decode(input, Base64.DEFAULT)))
        } catch (e: Exception) {
            AnalyticsClient.logException(Exception("Decryption Failure", e))
            null
        }
    }
}
