/*
 * Performs triple-DES ECB encryption and decryption on whole 8-byte blocks, accepting 16- or
 * 24-byte keys that are widened to 24 bytes before each cipher call. unwrapKeyUnderTmk decrypts an
 * encrypted working key under a TMK and can check the result against an expected check value from
 * computeKcv, which encrypts one zero block. All cipher work goes through transformEcb, so the
 * block-size check and the key widening apply to every public operation.
 */
package ng.com.gwabs.softpos.crypto

import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.kernel.util.Bytes
import ng.com.gwabs.softpos.kernel.util.Hex

/**
 * 3DES(3-key and 2-key/double-length) helpers for POS key handling.
 */
object TripleDesKeyOps {

    /**
     * No padding is applied, so callers must supply data already aligned to 8-byte blocks;
     * transformEcb enforces this before the cipher is created.
     */
    private const val TRANSFORMATION = "DESede/ECB/NoPadding"

    /**
     * Normalizes supported 3DES key lengths to 24 bytes.
     *
     * - 24 bytes: 3-key (K1||K2||K3) -> unchanged
     * - 16 bytes: 2-key (K1||K2) -> expanded to K1||K2||K1
     */
    fun expandKeyTo24(key: ByteArray): ByteArray {
        // Example: a 16-byte K1||K2 becomes K1||K2||K1, with bytes 0-7 repeated at 16-23. The
        // 24-byte case still returns a copy, because transformEcb passes the result to Bytes.wipe
        // and must not touch the caller's key.
        return when (key.size) {
            24 -> key.copyOf()
            16 -> {
                val expanded = ByteArray(24)
                key.copyInto(expanded, destinationOffset = 0, startIndex = 0, endIndex = 16)
                key.copyInto(expanded, destinationOffset = 16, startIndex = 0, endIndex = 8)
                expanded
            }
            else -> throw IllegalArgumentException(
                "3DES key must be 16 or 24 bytes, got ${key.size}",
            )
        }
    }

    /** 3DES-ECB encrypt multiple-of-8 data. */
    fun encryptEcb(key: ByteArray, plaintext: ByteArray): ByteArray =
        transformEcb(Cipher.ENCRYPT_MODE, key, plaintext)

    /** 3DES-ECB decrypt multiple-of-8 data. */
    fun decryptEcb(key: ByteArray, ciphertext: ByteArray): ByteArray =
        transformEcb(Cipher.DECRYPT_MODE, key, ciphertext)

    /**
     * Unwraps a 3DES key encrypted under a TMK using 3DES-ECB.
     * If [expectedKcvHex] is provided, validates the unwrapped key KCV.
     */
    fun unwrapKeyUnderTmk(
        tmk: ByteArray,
        encryptedKey: ByteArray,
        expectedKcvHex: String? = null,
    ): ByteArray {
        // Size problems are reported here as CryptoUnavailableException instead of the
        // IllegalArgumentException that expandKeyTo24 would throw.
        if (tmk.size !in setOf(16, 24)) throw CryptoUnavailableException("TMK must be 16 or 24 bytes")
        if (encryptedKey.size !in setOf(16, 24)) throw CryptoUnavailableException("Encrypted working key must be 16 or 24 bytes")

        // Any cipher failure is rethrown as CryptoUnavailableException without its cause.
        val unwrapped = try {
            decryptEcb(tmk, encryptedKey)
        } catch (e: Exception) {
            throw CryptoUnavailableException("Failed to unwrap working key under TMK")
        }

        if (!expectedKcvHex.isNullOrBlank()) {
            // The comparison ignores surrounding whitespace and case, so an expected "ab12cd "
            // matches a computed "AB12CD".
            val expected = expectedKcvHex.trim().uppercase(Locale.ROOT)
            val actual = try {
                computeKcv(unwrapped)
            } catch (e: Exception) {
                Bytes.wipe(unwrapped)
                throw CryptoUnavailableException("Failed to compute KCV for unwrapped key")
            }

            // On a mismatch the unwrapped key goes through Bytes.wipe before the throw, as on the
            // KCV failure path above, so it is never returned.
            if (actual != expected) {
                Bytes.wipe(unwrapped)
                throw CryptoUnavailableException("Working key KCV mismatch")
            }
        }

        return unwrapped
    }

    /** Computes 6-hex KCV by encrypting 8 zero bytes and taking the first 3 bytes. */
    fun computeKcv(key: ByteArray): String {
        // A fresh ByteArray is all zeros, which gives the single zero block that the KCV encrypts.
        val block = ByteArray(8)
        val ct = encryptEcb(key, block)
        return try {
            Hex.encode(ct, 0, 3).uppercase(Locale.ROOT)
        } finally {
            Bytes.wipe(ct)
        }
    }

    private fun transformEcb(mode: Int, key: ByteArray, input: ByteArray): ByteArray {
        // This is checked before the key is expanded, so a bad input length never creates a key
        // copy.
        require(input.isNotEmpty() && input.size % 8 == 0) {
            "3DES-ECB input must be a non-zero multiple of 8 bytes, got ${input.size}"
        }
        val key24 = expandKeyTo24(key)
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(mode, SecretKeySpec(key24, "DESede"))
            cipher.doFinal(input)
        } finally {
            // Only the widened copy is wiped; the caller's key array is left intact.
            Bytes.wipe(key24)
        }
    }
}
