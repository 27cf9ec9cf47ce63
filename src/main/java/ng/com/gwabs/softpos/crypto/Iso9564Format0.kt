/*
 * Builds an ISO 9564 format 0 PIN block from raw digit values and encrypts it with 3DES ECB under
 * the TPK. The PIN field and the PAN field are packed as nibbles into separate 8-byte buffers,
 * XORed, then encrypted by TripleDesKeyOps. Any failure surfaces as CryptoUnavailableException,
 * and the finally block wipes both caller arrays too, so callers must not reuse them.
 */
package ng.com.gwabs.softpos.crypto

import ng.com.gwabs.softpos.kernel.util.Bytes

/** ISO 9564-1 Format 0 PIN block (PIN block → 3DES under TPK). */
object Iso9564Format0 {
    @Throws(CryptoUnavailableException::class)
    fun encrypt(pinDigits: ByteArray, panDigits: ByteArray, tpk: ByteArray): ByteArray {
        val pb = ByteArray(8)
        val pan = ByteArray(8)
        val block = ByteArray(8)
        try {
            // Digits are numeric values 0-9, not ASCII characters.
            if (pinDigits.size !in 4..12 || pinDigits.any { it.toInt() !in 0..9 }) {
                throw CryptoUnavailableException("PIN must contain 4 to 12 decimal digits")
            }
            if (panDigits.size !in 13..19 || panDigits.any { it.toInt() !in 0..9 }) {
                throw CryptoUnavailableException("PAN must contain 13 to 19 decimal digits")
            }
            if (tpk.size !in setOf(16, 24)) throw CryptoUnavailableException("TPK must be 16 or 24 bytes")
            pb[0] = (0x00 or (pinDigits.size and 0x0F)).toByte()
            for (i in 2 until 16) {
                val pinIndex = i - 2
                // Example: PIN 1234 gives 04 12 34 FF FF FF FF FF, with the length nibble in byte
                // 0 and every unused nibble filled with F.
                val digit = if (pinIndex < pinDigits.size) pinDigits[pinIndex].toInt() else 0x0F
                val byteIndex = i / 2
                if (i % 2 == 0) pb[byteIndex] = (digit shl 4).toByte() else pb[byteIndex] =
                    (pb[byteIndex].toInt() or digit).toByte()
            }
            // Rightmost 12 PAN digits, excluding the check digit
            val offset = panDigits.size - 13
            // For a 16-digit PAN the offset is 3, so digits 3 to 14 fill nibbles 4 to 15 and the
            // first two bytes stay zero.
            for (i in 0 until 12) {
                val digit = panDigits[offset + i].toInt() and 0x0F
                val nibbleIndex = i + 4
                val byteIndex = nibbleIndex / 2
                if (nibbleIndex % 2 == 0) pan[byteIndex] = (digit shl 4).toByte() else pan[byteIndex] =
                    (pan[byteIndex].toInt() or digit).toByte()
            }
            for (i in 0 until 8) block[i] = (pb[i].toInt() xor pan[i].toInt()).toByte()
            return try {
                TripleDesKeyOps.encryptEcb(tpk, block)
            } catch (e: Exception) {
                throw CryptoUnavailableException("3DES PIN encryption failed")
            }
        } finally {
            Bytes.wipe(pinDigits); Bytes.wipe(panDigits); Bytes.wipe(pb); Bytes.wipe(pan); Bytes.wipe(block)
        }
    }
}
