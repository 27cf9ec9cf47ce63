/*
 * ISO 9564-1 format 0 PIN block under a double-length 3DES TPK: the block deciphers, with plain
 * JCA DESede, to the standard's clear block (PIN field XOR PAN field). Short PANs, long PINs, ASCII
 * digits and a single-length key are refused.
 */
package ng.com.gwabs.softpos.crypto

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Iso9564Format0Test {

    private val tpk = Hex.decode("0123456789ABCDEFFEDCBA9876543210")

    private fun digits(s: String) = ByteArray(s.length) { (s[it] - '0').toByte() }

    @Test
    fun blockDeciphersToPinFieldXorPanField() {
        val des = Cipher.getInstance("DESede/ECB/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(tpk + tpk.copyOf(8), "DESede")) // K1 K2 K1
        }
        // PIN field XOR 0000 | rightmost 12 PAN digits bar the check digit:
        // 041234FFFFFFFFFF ^ 0000111111111111, and 0592389FFFFFFFFF ^ 0000941234567890.
        val cases = mapOf(
            Pair("1234", "4111111111111111") to "041225EEEEEEEEEE",
            Pair("92389", "5399412345678901") to "0592AC8DCBA9876F",
        )
        for ((input, clear) in cases) {
            val block = Iso9564Format0.encrypt(digits(input.first), digits(input.second), tpk)
            assertEquals(clear, Hex.encode(des.doFinal(block)))
        }
    }

    @Test
    fun malformedPinPanOrKeyIsRefused() {
        val pan = "4111111111111111"
        val bad = listOf(
            Triple(digits("1234"), digits("411111111111"), tpk), // 12-digit PAN
            Triple(digits("1234567890123"), digits(pan), tpk), // 13-digit PIN
            Triple("1234".toByteArray(Charsets.US_ASCII), digits(pan), tpk), // ASCII, not digit values
            Triple(digits("1234"), digits(pan), tpk.copyOf(8)), // single-length key
        )
        for ((pin, p, key) in bad) {
            assertThrows(CryptoUnavailableException::class.java) { Iso9564Format0.encrypt(pin, p, key) }
        }
    }
}
