/*
 * Turns packed BCD PAN bytes into a first-six/last-four masked string, skipping 0xF filler nibbles
 * and rejecting any other non-digit nibble.
 */
package ng.com.gwabs.softpos.crypto

/** PAN masking. */
object PanMasking {
    /** Returns PCI-safe first6/last4 masking or `null` when [panBcd] is not a
     * canonical 12-19 digit PAN. The temporary digit buffer is wiped before return. */
    fun mask(panBcd: ByteArray): String? {
        val digits = CharArray(panBcd.size * 2)
        try {
            var count = 0
            for (byte in panBcd) {
                for (nibble in intArrayOf((byte.toInt() ushr 4) and 0x0f, byte.toInt() and 0x0f)) {
                    when (nibble) {
                        in 0..9 -> { digits[count] = ('0' + nibble); count++ }
                        0x0f -> Unit
                        else -> return null
                    }
                }
            }
            // The range check counts only real digits, so an odd-length PAN padded with F is
            // measured correctly.
            if (count !in 12..19) return null
            val result = StringBuilder(count)
            for (index in 0 until count) {
                // Example: the 16 digits 4111111111111111 give 411111******1111, with indices 6 to
                // 11 starred.
                result.append(if (index in 6 until count - 4) '*' else digits[index])
            }
            return result.toString()
        } finally {
            digits.fill('0')
        }
    }
}
