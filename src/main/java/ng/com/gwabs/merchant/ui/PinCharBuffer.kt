/*
 * Collects PIN digits into a fixed char array, zeroing removed slots so that cleared or consumed
 * input leaves no digits stored.
 */
package ng.com.gwabs.merchant.ui

internal class PinCharBuffer(val maxLen: Int = 8) {
    private val buf = CharArray(maxLen)
    var length: Int = 0
        private set

    /**
     * Returns false and changes nothing for a non-digit or a full buffer; with maxLen 8 and length
     * 8, append(3) is refused.
     */
    fun append(digit: Int): Boolean {
        if (digit !in 0..9) return false
        if (length >= maxLen) return false
        buf[length] = ('0' + digit)
        length++
        return true
    }

    fun backspace(): Boolean {
        if (length <= 0) return false
        length--
        buf[length] = 0.toChar()
        return true
    }

    fun clear() {
        buf.fill(0.toChar())
        length = 0
    }

    /**
     * Only the first length characters are copied.
     */
    fun copyChars(): CharArray = buf.copyOf(length)

    fun constantTimeMatches(other: PinCharBuffer): Boolean =
        constantTimeEquals(buf, length, other.buf, other.length)

    /**
     * Consume the buffer: hand the caller a copy, then wipe it in
     * finally. The buffer is cleared before block runs and the copy is
     * wiped after block returns.
     */
    inline fun consume(block: (CharArray) -> Unit) {
        val copy = copyChars()
        // Clearing before block runs leaves the buffer empty even if block throws.
        clear()
        try {
            block(copy)
        } finally {
            copy.fill(0.toChar())
        }
    }

    internal fun isWipedForTest(): Boolean =
        length == 0 && buf.all { it == 0.toChar() }

    /**
     * Compares the first aLen chars of a with the first bLen chars of b, visiting every slot up to
     * the longer length whatever the contents, so the time taken does not reveal where they differ.
     */
    private fun constantTimeEquals(a: CharArray, aLen: Int, b: CharArray, bLen: Int): Boolean {
        var diff = aLen xor bLen
        for (i in 0 until maxOf(aLen, bLen)) {
            val x = if (i < aLen) a[i].code else 0
            val y = if (i < bLen) b[i].code else 0
            diff = diff or (x xor y)
        }
        return diff == 0
    }
}
