/*
 * Parses hex text into bytes, two digits per byte.
 */
package ng.com.gwabs.merchant.tms

object HexUtil {
    fun decode(hex: String): ByteArray {
        val cleaned = hex.trim().replace(" ", "").replace("-", "")
        require(cleaned.length % 2 == 0) { "Odd hex length" }
        return ByteArray(cleaned.length / 2) { i ->
            val s = cleaned.substring(i * 2, i * 2 + 2)
            // Pairs above 7F wrap to negative bytes, so "FF" gives -1.
            s.toInt(16).toByte()
        }
    }
}
