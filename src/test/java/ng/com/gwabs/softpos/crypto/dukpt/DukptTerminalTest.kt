/*
 * AES-DUKPT key derivation (ANSI X9.24-3, AES-128): the initial key from the standard's published
 * BDK test vector, the derivation-data layout rebuilt with plain JCA AES, the terminal's
 * per-transaction keys against the host-side derivation for the same KSN, and the terminal's
 * refusals (mismatched key, wiped state).
 */
package ng.com.gwabs.softpos.crypto.dukpt

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.crypto.dukpt.AesDukpt.KeyType.AES128
import ng.com.gwabs.softpos.crypto.dukpt.AesDukpt.KeyType.AES256
import ng.com.gwabs.softpos.crypto.dukpt.AesDukpt.KeyUsage
import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DukptTerminalTest {

    private val bdk = Hex.decode("FEDCBA9876543210F1F1F1F1F1F1F1F1")
    private val keyId = Hex.decode("1234567890123456")

    private fun aes(key: ByteArray, hex: String): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            doFinal(Hex.decode(hex))
        }

    @Test
    fun initialKeyMatchesThePublishedVector() {
        // ANSI X9.24-3-2017 test vector: this BDK and initial key ID give this AES-128 initial key.
        assertEquals("1273671EA26AC29AFA4D1084127652A1", Hex.encode(AesDukpt.deriveInitialKey(bdk, AES128, keyId)))
        // Property check, not a published vector: an AES-256 key is two AES blocks of the
        // derivation data 01 | block counter 01, 02 | usage 8001 | algorithm 0004 | 0100 bits | ID.
        val bdk256 = ByteArray(32) { it.toByte() }
        assertEquals(
            Hex.encode(aes(bdk256, "0101800100040100" + "1234567890123456")) +
                Hex.encode(aes(bdk256, "0102800100040100" + "1234567890123456")),
            Hex.encode(AesDukpt.deriveInitialKey(bdk256, AES256, keyId)),
        )
    }

    @Test
    fun terminalKeysMatchTheHostDerivationForEachKsn() {
        val initialKey = AesDukpt.deriveInitialKey(bdk, AES128, keyId)
        // Property check with JCA, derivation data laid out as in X9.24-3: counter 1's derivation
        // key is AES(IK, 0101 8000 0002 0080 | ID bytes 4-7 | 00000001), its PIN key AES(that,
        // 0101 1000 0002 0080 | ...).
        val derivationKey1 = aes(initialKey, "0101800000020080" + "9012345600000001")
        val pinKey1 = aes(derivationKey1, "0101100000020080" + "9012345600000001")
        val terminal = DukptTerminal.load(initialKey.copyOf(), keyId)
        // 70 transactions use registers 0 to 6, each refreshed from a higher one.
        for (expected in 1..70) {
            val keys = terminal.nextTransactionKeys()
            val counter = AesDukpt.counterOf(keys.ksn)
            assertEquals(expected, counter)
            assertArrayEquals(keyId, keys.ksn.copyOf(8))
            if (counter == 1) assertArrayEquals(pinKey1, keys.pinKey)
            val byUsage = mapOf(
                KeyUsage.PIN_ENCRYPTION to keys.pinKey,
                KeyUsage.DATA_ENCRYPTION_ENCRYPT to keys.dataKey,
                KeyUsage.MAC_GENERATION to keys.macKey,
            )
            for ((usage, key) in byUsage) {
                val host = AesDukpt.hostDeriveWorkingKey(initialKey, AES128, usage, AES128, keyId, counter)
                assertArrayEquals("$usage at counter $counter", host, key)
            }
        }
    }

    @Test
    fun mismatchedKeysAndAWipedTerminalAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { DukptTerminal.load(ByteArray(16), keyId, AES256) }
        assertThrows(IllegalArgumentException::class.java) { DukptTerminal.load(ByteArray(20), keyId) }
        assertThrows(IllegalArgumentException::class.java) { DukptTerminal.load(ByteArray(16), ByteArray(7)) }
        val initialKey = AesDukpt.deriveInitialKey(bdk, AES128, keyId)
        val terminal = DukptTerminal.load(initialKey, keyId)
        assertTrue("the caller's initial key is wiped", initialKey.all { it == 0.toByte() })
        terminal.wipe()
        assertTrue(terminal.exhausted())
        assertThrows(IllegalStateException::class.java) { terminal.nextTransactionKeys() }
    }
}
