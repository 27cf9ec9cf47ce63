/*
 * Builds an AES PIN block from a PIN, a PAN and a PIN key: the inputs are checked, packed into two
 * 16-byte fields, then combined by encrypt, XOR and encrypt again under AES-ECB. Every scratch
 * buffer and both digit arrays are cleared in the finally block, whether encryption succeeds or
 * throws.
 */
package ng.com.gwabs.softpos.crypto.dukpt

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import ng.com.gwabs.softpos.kernel.util.Bytes

/**
 * ISO 9564-1 PIN block format 4 (AES) encryption.
 *
 * A 16-byte PIN field is built from the PIN and random fill, a 16-byte PAN field from the
 * PAN. The PIN field is AES-ECB encrypted under the PIN key, XORed with the PAN field, and
 * the result encrypted again to yield the 16-byte format-4 PIN block.
 */
object Iso9564Format4 {

    /**
     * One shared generator supplies the 8 random fill bytes when the caller passes none.
     */
    private val random = SecureRandom()

    /**
     * Encrypts [pinDigits] (the raw PIN digits, 0-9) with [pinKey]. Both digit arrays are
     * wiped afterwards.
     *
     * @param panDigits the PAN digits (12 to 19, each 0-9).
     */
    fun encrypt(pinDigits: ByteArray, panDigits: ByteArray, pinKey: ByteArray, randomBytes: ByteArray? = null): ByteArray {
        val pinField = ByteArray(16)
        val panField = ByteArray(16)
        val nibbles = IntArray(16)
        val panNibbles = IntArray(32)
        var blockB: ByteArray? = null
        try {
            // ISO 9564 disallows PINs shorter than 4 (and longer than 12).
            require(pinDigits.size in 4..12) { "PIN must be 4 to 12 digits" }
            require(panDigits.size in 12..19) { "PAN must be 12 to 19 digits" }
            require(pinDigits.all { it in 0..9 }) { "PIN digits must be 0-9" }
            require(panDigits.all { it in 0..9 }) { "PAN digits must be 0-9" }

            // A supplied randomBytes must be exactly 8 bytes, and with it the output is repeatable
            // for the same inputs.
            val rnd = randomBytes?.also { require(it.size == 8) }
                ?: ByteArray(8).also { random.nextBytes(it) }

            // Nibble array: [0]=0x4 (format), [1]=PIN length, [2..15]=PIN, 10=fill.
            nibbles[0] = 0x4
            nibbles[1] = pinDigits.size
            // Slots past the PIN take 0x0A; a PIN 1234 gives nibbles 4, 4, 1, 2, 3, 4, then ten
            // 0x0A.
            for (i in 0 until 14) nibbles[2 + i] = if (i < pinDigits.size) pinDigits[i].toInt() else 0x0A
            // PIN field: first 8 bytes = nibble pairs, last 8 bytes = random.
            for (i in 0 until 8) pinField[i] = ((nibbles[i * 2] shl 4) or nibbles[i * 2 + 1]).toByte()
            System.arraycopy(rnd, 0, pinField, 8, 8)
            if (randomBytes == null) Bytes.wipe(rnd) // zero only the locally-generated buffer, never the caller's

            // PAN field: nibble0 = PAN length - 12, then the PAN digits, then zero padding;
            // packed to 16 bytes.
            panNibbles[0] = panDigits.size - 12
            // Nibbles after the PAN stay 0 from IntArray's defaults; a 16-digit PAN gives a first
            // nibble of 4, then its 16 digits, then 15 zeros.
            for (i in panDigits.indices) panNibbles[1 + i] = panDigits[i].toInt()
            for (i in 0 until 16) panField[i] = ((panNibbles[i * 2] shl 4) or panNibbles[i * 2 + 1]).toByte()

            // Encrypt the PIN field, XOR with the PAN field, then encrypt again.
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(pinKey, "AES"))
            val blockA = cipher.doFinal(pinField)
            blockB = ByteArray(16) { i -> (blockA[i].toInt() xor panField[i].toInt()).toByte() }
            Bytes.wipe(blockA)
            return cipher.doFinal(blockB)
        } finally {
            Bytes.wipe(pinField)
            Bytes.wipe(panField)
            Bytes.wipe(blockB)
            nibbles.fill(0)
            panNibbles.fill(0)
            // The digit arrays are zeroed even when a check throws, so callers cannot reuse them
            // after this call.
            Bytes.wipe(pinDigits)
            Bytes.wipe(panDigits)
        }
    }
}
