/*
 * ISO 9564-1 format 4 (AES) PIN block: the block deciphers, with plain JCA AES, back through the
 * PAN field to the standard's PIN field; out-of-range PINs, PANs and non-digit values are refused.
 */
package ng.com.gwabs.softpos.crypto.dukpt

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class Iso9564Format4Test {

    private val pinKey = Hex.decode("00112233445566778899AABBCCDDEEFF")

    private fun digits(s: String) = ByteArray(s.length) { (s[it] - '0').toByte() }

    @Test
    fun blockDeciphersToTheFormat4Fields() {
        val pan = "4111111111111111"
        val block = Iso9564Format4.encrypt(digits("1234"), digits(pan), pinKey, Hex.decode("0123456789ABCDEF"))
        // Inverse of the format 4 steps: decipher, XOR the PAN field, decipher again.
        val aes = Cipher.getInstance("AES/ECB/NoPadding")
        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(pinKey, "AES"))
        val panField = Hex.decode("44111111111111111000000000000000") // length - 12, PAN, zero fill
        val blockA = aes.doFinal(block)
            .mapIndexed { i, b -> (b.toInt() xor panField[i].toInt()).toByte() }.toByteArray()
        // 4 | PIN length | PIN | A fill, then the 8 random bytes.
        assertEquals("441234AAAAAAAAAA" + "0123456789ABCDEF", Hex.encode(aes.doFinal(blockA)))
        // Without supplied fill bytes the random half makes each block different.
        assertFalse(
            Iso9564Format4.encrypt(digits("1234"), digits(pan), pinKey)
                .contentEquals(Iso9564Format4.encrypt(digits("1234"), digits(pan), pinKey)),
        )
    }

    @Test
    fun outOfRangePinOrPanIsRefused() {
        val pan = "4111111111111111"
        val bad = listOf(
            "123" to pan, "1234567890123" to pan, "1234" to "41111111111", "1234" to "41111111111111111111",
        )
        for ((pin, p) in bad) {
            assertThrows("$pin / $p", IllegalArgumentException::class.java) {
                Iso9564Format4.encrypt(digits(pin), digits(p), pinKey)
            }
        }
        // ASCII '1' is not the digit value 1.
        assertThrows(IllegalArgumentException::class.java) {
            Iso9564Format4.encrypt("1234".toByteArray(Charsets.US_ASCII), digits(pan), pinKey)
        }
    }
}
