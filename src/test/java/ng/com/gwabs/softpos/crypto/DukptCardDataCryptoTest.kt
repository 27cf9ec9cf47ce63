/*
 * DUKPT card-data and PIN encryption: a host holding only the BDK and the returned KSN derives the
 * data and PIN keys with AesDukpt and opens both results with plain JCA. A PIN before card data or
 * after the transaction ends, a record without a PAN and an exhausted terminal are refused.
 */
package ng.com.gwabs.softpos.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.crypto.dukpt.AesDukpt
import ng.com.gwabs.softpos.crypto.dukpt.AesDukpt.KeyType.AES128
import ng.com.gwabs.softpos.crypto.dukpt.DukptTerminal
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.tlv.Tlv
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder
import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Plays both sides: the terminal encrypts through DukptCardDataCrypto, and the test acts as a host
 * that holds only the BDK. The host rebuilds the working keys from the returned KSN.
 */
class DukptCardDataCryptoTest {

    // Published X9.24-3 AES-128 test BDK and initial key ID (see DukptTerminalTest).
    private val bdk = Hex.decode("FEDCBA9876543210F1F1F1F1F1F1F1F1")
    private val keyId = Hex.decode("1234567890123456")
    /**
     * The record carries a PAN (5A), Track 2 (57), an expiry and an amount, enough for both
     * card-data and PIN encryption.
     */
    private val record = CardDataRecord(
        listOf(
            Tlv.primitive(0x5A, Hex.decode("4761739001010119")),
            Tlv.primitive(0x57, Hex.decode("4761739001010119D2512201123456789F")),
            Tlv.primitive(0x5F24, Hex.decode("251231")),
            Tlv.primitive(0x9F02, Hex.decode("000000001000")),
        ),
    )

    /**
     * Builds a new terminal on each call, so every test starts at the first KSN counter.
     */
    private fun terminal() = DukptTerminal.load(AesDukpt.deriveInitialKey(bdk, AES128, keyId), keyId)

    private fun digits(s: String) = ByteArray(s.length) { (s[it] - '0').toByte() }

    /**
     * Does what a host does: it takes the first 8 KSN bytes as the key ID, reads the counter from
     * the KSN and derives the working key for the given usage. It relies on nothing kept by the
     * terminal.
     */
    private fun hostKey(ksnHex: String, usage: AesDukpt.KeyUsage): ByteArray {
        val ksn = Hex.decode(ksnHex)
        val id = ksn.copyOf(8)
        val initialKey = AesDukpt.deriveInitialKey(bdk, AES128, id)
        return AesDukpt.hostDeriveWorkingKey(initialKey, AES128, usage, AES128, id, AesDukpt.counterOf(ksn))
    }

    @Test
    fun hostOpensCardDataAndPinBlockWithKeysFromBdkAndKsn() {
        val fingerprintKey = ByteArray(32) { 7 }
        // The lambda supplies the fingerprint key, so data.cardFingerprint can be checked against
        // CardFingerprint.of with that same key.
        val crypto = DukptCardDataCrypto(terminal()) { fingerprintKey }
        crypto.encryptCardData(record)
        val data = crypto.encryptCardData(record) // second transaction: the host must use the KSN
        // The KSN is the 16-hex key ID followed by the counter; after two card-data encryptions
        // the counter reads 00000002.
        assertEquals("1234567890123456" + "00000002", data.ksn)
        assertEquals("476173******0119", data.maskedPan)
        assertEquals(CardFingerprint.of(digits("4761739001010119"), fingerprintKey), data.cardFingerprint)
        // AES-CBC with a zero IV and PKCS5 padding. It opens the ciphertext only if the
        // host-derived data key matches the terminal's.
        val cbc = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            val key = hostKey(data.ksn, AesDukpt.KeyUsage.DATA_ENCRYPTION_ENCRYPT)
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
        }
        // The ciphertext holds the TLV encoding of record.sensitive() only, not the whole record.
        assertArrayEquals(TlvEncoder.encodeAll(record.sensitive()), cbc.doFinal(data.ciphertext))

        val pin = crypto.encryptPin(record, digits("1234"))
        // A PIN in the same transaction reuses the card data's KSN, so one counter covers both.
        assertEquals(data.ksn, pin.ksn)
        val aes = Cipher.getInstance("AES/ECB/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(hostKey(pin.ksn, AesDukpt.KeyUsage.PIN_ENCRYPTION), "AES"))
        }
        // The PAN field is a leading 4, the sixteen PAN digits and zero padding to 16 bytes.
        val panField = Hex.decode("44761739001010119000000000000000")
        // Opening the PIN block takes three steps: decrypt it, XOR the result with the PAN field,
        // then decrypt again. The first 8 bytes of the last result must read 44, then 1234, then A
        // fill.
        val blockA = aes.doFinal(pin.block)
            .mapIndexed { i, b -> (b.toInt() xor panField[i].toInt()).toByte() }.toByteArray()
        assertEquals("441234AAAAAAAAAA", Hex.encode(aes.doFinal(blockA), 0, 8))
    }

    @Test
    fun pinOutsideATransactionMissingPanAndExhaustedKeysAreRefused() {
        val terminal = terminal()
        val crypto = DukptCardDataCrypto(terminal)
        assertThrows(CryptoUnavailableException::class.java) { crypto.encryptPin(record, digits("1234")) }
        val noPan = CardDataRecord(listOf(Tlv.primitive(0x5F24, Hex.decode("251231"))))
        assertThrows(CryptoUnavailableException::class.java) { crypto.encryptCardData(noPan) }
        crypto.encryptCardData(record)
        crypto.endTransaction()
        assertThrows(CryptoUnavailableException::class.java) { crypto.encryptPin(record, digits("1234")) }
        terminal.wipe()
        assertThrows(CryptoUnavailableException::class.java) { crypto.encryptCardData(record) }
    }
}
