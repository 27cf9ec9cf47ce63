/*
 * Holds one transaction's keys in current, which is shared by all three methods. encryptCardData
 * replaces current, encryptPin only reads it, and endTransaction wipes and clears it. Every PAN,
 * digit and plaintext buffer made along the way is wiped before the method returns or throws.
 */
package ng.com.gwabs.softpos.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.crypto.dukpt.DukptTerminal
import ng.com.gwabs.softpos.crypto.dukpt.Iso9564Format4
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch
import ng.com.gwabs.softpos.kernel.util.Bytes
import ng.com.gwabs.softpos.kernel.util.Hex

/**
 * [CardDataCrypto] backed by a [DukptTerminal].
 *
 * - [encryptCardData] wipes the previous transaction's keys, computes a keyed
 *   [CardFingerprint] when a `fingerprintKey` is supplied, derives this
 *   transaction's keys, encrypts the TLV payload with the AES data key + zero
 *   IV, wipes the plaintext TLV, and returns the ksn + ciphertext + masked PAN
 *   + optional keyed fingerprint.
 * - [encryptPin] requires a prior [encryptCardData], ISO 9564 format 4 encodes
 *   the digits against the PAN with the derived pinKey, and returns the ksn.
 * - [endTransaction] wipes the held keys.
 */
class DukptCardDataCrypto(
    private val terminal: DukptTerminal,
    private val fingerprintKey: () -> ByteArray? = { null },
) : CardDataCrypto {

    /** Keys of the transaction opened by the last encryptCardData. */
    private var current: DukptTerminal.TransactionKeys? = null

    override fun encryptCardData(record: CardDataRecord): EncryptedCardData {
        // wipe any keys still held from a prior transaction
        endTransaction()

        // A missing PAN fails here, after the old keys are wiped but before nextTransactionKeys,
        // so no new transaction key is taken.
        val pan = maskedPan(record) ?: throw CryptoUnavailableException("No PAN in record")
        // Keyed fingerprint (HMAC-SHA256 of the PAN). Null when fingerprintKey yields no key.
        val fp: String? = fingerprintKey()?.let { key ->
            val digits = panDigits(record) ?: throw CryptoUnavailableException("No PAN in record")
            // The digit copy is wiped even when CardFingerprint rejects a key shorter than 16
            // bytes.
            try { CardFingerprint.of(digits, key) } finally { Bytes.wipe(digits) }
        }

        // Only IllegalStateException is translated. Any other exception from the terminal
        // propagates unchanged.
        val keys = try {
            terminal.nextTransactionKeys()
        } catch (e: IllegalStateException) {
            // no more transaction keys → surface as crypto-unavailable
            throw CryptoUnavailableException("DUKPT keys exhausted; re-injection required")
        }
        // current is set before encryption so that the catch below can wipe these keys through
        // endTransaction.
        current = keys

        val plain = TlvEncoder.encodeAll(record.sensitive())
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                // The 16 zero bytes match the AES block size that CBC requires for its IV.
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.dataKey, "AES"), IvParameterSpec(ByteArray(16)))
            }
            val ciphertext = cipher.doFinal(plain)
            EncryptedCardData(
                ciphertext = ciphertext,
                ksn = Hex.encode(keys.ksn),
                maskedPan = pan,
                cardFingerprint = fp,
            )
        } catch (e: RuntimeException) {
            // encryption failed: don't let keys sit around
            endTransaction()
            // The original exception is rethrown after current is cleared, so a following
            // encryptPin throws CryptoUnavailableException.
            throw e
        } finally {
            // The encoded plaintext is wiped on both the success path and the failure path.
            Bytes.wipe(plain)
        }
    }

    override fun encryptPin(record: CardDataRecord, pinDigits: ByteArray): EncryptedPinBlock {
        // On these early failures the caller's PIN buffer is wiped before throwing.
        val keys = current
            ?: run {
                Bytes.wipe(pinDigits)
                throw CryptoUnavailableException("encryptCardData must run before encryptPin")
            }
        val pan = panDigits(record)
            ?: run {
                Bytes.wipe(pinDigits)
                throw CryptoUnavailableException("No PAN in record")
            }
        // current is not cleared here, so the same keys stay usable until endTransaction or the
        // next encryptCardData.
        val block = try { Iso9564Format4.encrypt(pinDigits, pan, keys.pinKey) } finally { Bytes.wipe(pan) }
        return EncryptedPinBlock(block = block, ksn = Hex.encode(keys.ksn))
    }

    override fun endTransaction() {
        current?.wipe()
        current = null
    }

    private fun maskedPan(record: CardDataRecord): String? {
        val pan = panDigits(record) ?: return null
        return try {
            // re-pack the digit-bytes into an F-padded BCD `byte[]` then mask, so the
            // single PanMasking implementation is reused.
            val bcd = ByteArray((pan.size + 1) / 2) { 0xFF.toByte() }
            // left-align: high nibble first
            for (i in pan.indices) {
                val nib = pan[i].toInt()
                // Example: digits 4,1,2 give a 2-byte buffer. Index 0 writes 0x4F, index 1 turns
                // it into 0x41, and index 2 writes 0x2F.
                if (i % 2 == 0) {
                    bcd[i / 2] = ((nib shl 4) or 0x0F).toByte()
                } else {
                    bcd[i / 2] = ((bcd[i / 2].toInt() and 0xF0) or nib).toByte()
                }
            }
            // The BCD copy is wiped after masking, and the finally wipes the digit copy.
            PanMasking.mask(bcd).also {
                Bytes.wipe(bcd)
            }
        } finally {
            Bytes.wipe(pan)
        }
    }

    /**
     * Extracts the PAN (tag 5A, else Track 2 tag 57) as one digit value (0-9)
     * per byte; null when absent, malformed or not 12-19 digits long.
     */
    private fun panDigits(record: CardDataRecord): ByteArray? {
        // Tag 5A is preferred. Track 2 in tag 57 is used only when 5A is absent.
        val pan = TlvSearch.first(record.sensitive(), 0x5A).orElse(null)?.value()
            ?: TlvSearch.first(record.sensitive(), 0x57).orElse(null)?.value()
            ?: return null
        val digits = ByteArray(19)
        try {
            var n = 0
            for (b in pan) {
                // Example: Track 2 bytes 0x41 0x11 … 0x1D give 4, 1, 1, … and stop at the D
                // nibble. The digits read so far are returned if there are 12 to 19 of them.
                for (nib in intArrayOf((b.toInt() ushr 4) and 0x0F, b.toInt() and 0x0F)) {
                    // D is the Track 2 separator, F the padding nibble
                    if (nib == 0xD || nib == 0xF) {
                        return if (n in 12..19) digits.copyOf(n) else null
                    }
                    // A non-decimal nibble other than D or F returns null. So does a 20th digit.
                    if (nib > 9 || n == 19) return null
                    digits[n++] = nib.toByte()
                }
            }
            // This is reached when the bytes end with no D or F terminator.
            return if (n in 12..19) digits.copyOf(n) else null
        } finally {
            Bytes.wipe(pan)
            // The working buffer is always wiped. The caller gets the separate copyOf array and
            // must wipe it.
            Bytes.wipe(digits)
        }
    }
}
