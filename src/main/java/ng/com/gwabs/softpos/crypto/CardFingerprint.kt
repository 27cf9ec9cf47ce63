/*
 * Computes a card fingerprint that is the same for a given PAN and key, without keeping any
 * readable PAN copy afterwards. Each digit value becomes its ASCII character, for example 4
 * becomes 0x34, before the MAC runs, so the same card gives the same hex whatever buffer it came
 * from.
 */
package ng.com.gwabs.softpos.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.kernel.util.Bytes
import ng.com.gwabs.softpos.kernel.util.Hex

/**
 * Stable, keyed card fingerprint: `HMAC-SHA256(key, panDigits)` truncated to
 * 16 bytes (128 bits) and hex-encoded lowercase.
 *
 * The temporary ASCII copy of the PAN and the full MAC are wiped after use.
 */
object CardFingerprint {

    /**
     * @param panDigits the primary account number, one digit value (0-9) per byte
     * @param key       at least 16 bytes
     * @return a 32-char lowercase-hex fingerprint
     */
    fun of(panDigits: ByteArray, key: ByteArray): String {
        // A short key is rejected before the ASCII copy of the PAN is made.
        if (key.size < 16) throw CryptoUnavailableException("Fingerprint key too short")
        // ASCII-encode the PAN digits into a temp buffer so HMAC runs over the ASCII form.
        val ascii = ByteArray(panDigits.size) { (panDigits[it] + '0'.code.toByte()).toByte() }
        // The outer finally wipes the ASCII copy even if getInstance, init or doFinal throws. The
        // inner finally wipes the full 32-byte MAC after its first 16 bytes are encoded.
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            val full = mac.doFinal(ascii)
            try {
                Hex.encode(full, 0, 16).lowercase()
            } finally {
                Bytes.wipe(full)
            }
        } finally {
            Bytes.wipe(ascii)
        }
    }
}
