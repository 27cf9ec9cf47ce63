/*
 * Keyed card fingerprint: HMAC-SHA256 over the PAN's ASCII digits, first 16 bytes in lowercase hex,
 * checked against plain JCA; another key gives another fingerprint and a short key is refused.
 */
package ng.com.gwabs.softpos.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CardFingerprintTest {

    private val pan = "4761739001010119"

    private fun digits() = ByteArray(pan.length) { (pan[it] - '0').toByte() }

    @Test
    fun fingerprintIsTheTruncatedHmacOfThePanAndDependsOnTheKey() {
        val key = ByteArray(16) { it.toByte() }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val expected = Hex.encode(mac.doFinal(pan.toByteArray(Charsets.US_ASCII)), 0, 16).lowercase()
        assertEquals(expected, CardFingerprint.of(digits(), key))
        assertNotEquals(expected, CardFingerprint.of(digits(), ByteArray(16) { (it + 1).toByte() }))
    }

    @Test
    fun shortKeyIsRefused() {
        assertThrows(CryptoUnavailableException::class.java) { CardFingerprint.of(digits(), ByteArray(15)) }
    }
}
