/*
 * Encrypts and decrypts byte arrays under a caller-supplied AES key in GCM mode, packing version,
 * IV and ciphertext into one blob. wrap binds a purpose string as associated data, and unwrap must
 * be given the same string. unwrap turns malformed input and failed authentication into null,
 * while wrap throws on bad arguments.
 */
package ng.com.gwabs.merchant.data

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Blob format: [1 version byte][12 IV][ciphertext + 16 GCM tag]
 *
 * Minimum accepted length: 1 + 12 + 16 + 1 = 30 bytes (plaintext must not be empty).
 */
object PassphraseCipher {

    /**
     * unwrap checks this first and rejects blobs with any other leading byte.
     */
    private const val FORMAT_VERSION: Byte = 0x01

    private const val GCM_IV_BYTES = 12
    private const val GCM_TAG_BITS = 128
    private const val GCM_TAG_BYTES = GCM_TAG_BITS / 8 // 16

    /**
     * Encrypts [plaintext] under [key] with [aadPurpose] bound as AES-GCM AAD.
     *
     * [aadPurpose] is a non-secret domain-separation tag. Ciphertexts minted for
     * one [aadPurpose] cannot decrypt under a different [aadPurpose] even if both
     * use the same [key].
     */
    fun wrap(key: SecretKey, plaintext: ByteArray, aadPurpose: String): ByteArray {
        // These checks throw IllegalArgumentException instead of returning null, unlike unwrap.
        require(aadPurpose.isNotBlank()) { "aadPurpose is required" }
        require(plaintext.isNotEmpty()) { "plaintext must not be empty" }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aadPurpose.toByteArray(StandardCharsets.UTF_8))
        val ciphertextWithTag = cipher.doFinal(plaintext)
        // The cipher makes the IV because init gets none. It must be 12 bytes, because unwrap
        // slices exactly that many.
        val iv = cipher.iv ?: throw GeneralSecurityException("AES-GCM cipher did not produce an IV")
        if (iv.size != GCM_IV_BYTES) {
            throw GeneralSecurityException("Unexpected AES-GCM IV length: ${iv.size}")
        }

        // For example, a 5-byte plaintext gives 21 bytes of ciphertext and tag, so the blob is 1 +
        // 12 + 21 = 34 bytes. The IV sits at offsets 1 to 12 and the ciphertext starts at 13.
        val blob = ByteArray(1 + GCM_IV_BYTES + ciphertextWithTag.size)
        blob[0] = FORMAT_VERSION
        System.arraycopy(iv, 0, blob, 1, GCM_IV_BYTES)
        System.arraycopy(ciphertextWithTag, 0, blob, 1 + GCM_IV_BYTES, ciphertextWithTag.size)
        return blob
    }

    /**
     * Decrypts a [blob] produced by [wrap]. [aadPurpose] must match the value
     * used at wrap time; mismatches fail GCM authentication and return null.
     *
     * Returns null when:
     *  - [aadPurpose] is blank
     *  - [blob] is too short to contain a version byte + IV + tag + at least one ciphertext byte
     *  - blob version byte is unrecognised
     *  - AEAD authentication fails (tampered, wrong key, or wrong AAD-purpose)
     */
    fun unwrap(key: SecretKey, blob: ByteArray, aadPurpose: String): ByteArray? {
        if (aadPurpose.isBlank()) return null
        // The length checks run before any copy, so copyOfRange stays in bounds. The minimum is 30
        // bytes.
        if (blob.size < 1 + GCM_IV_BYTES + GCM_TAG_BYTES + 1) return null
        if (blob[0] != FORMAT_VERSION) return null

        return try {
            val iv = blob.copyOfRange(1, 1 + GCM_IV_BYTES)
            val ciphertextWithTag = blob.copyOfRange(1 + GCM_IV_BYTES, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            // The AAD goes in after init and before doFinal, the same order as in wrap.
            cipher.updateAAD(aadPurpose.toByteArray(StandardCharsets.UTF_8))
            cipher.doFinal(ciphertextWithTag)
        } catch (_: GeneralSecurityException) {
            // AEADBadTagException extends BadPaddingException extends GeneralSecurityException.
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
