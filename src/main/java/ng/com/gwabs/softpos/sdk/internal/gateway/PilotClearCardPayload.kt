/*
 * Unpacks the PAN and expiry from a card record's BCD sensitive tags, validates them and keeps
 * them as ASCII digits for a JSON authorization body. from builds the arrays through unpack and
 * hands them to the private constructor, and from then on the instance owns them. maskedPan,
 * fingerprint, canonicalDigest and appendTo all read those same two arrays, so they must be called
 * before close, which zeroes them.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import java.security.MessageDigest
import java.util.Locale
import ng.com.gwabs.softpos.crypto.CardFingerprint
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch
import ng.com.gwabs.softpos.kernel.util.Hex

/**
 * Clear card data for the pilot authorization body: the PAN and the `YYMM`
 * expiry, each held as ASCII digits.
 *
 * [toString] is constant and [maskedPan] shows only the first six and last
 * four digits. [close] zeroes the owned PAN/expiry bytes. [fingerprint]
 * zeroes its own digit-value copy. [from] zeroes the bytes it pulls from the
 * [CardDataRecord] on every path, the rejections included.
 */
public class PilotClearCardPayload private constructor(
    private val pan: ByteArray,
    private val expiry: ByteArray,
) : AutoCloseable {

    /** Zeroes the owned PAN/expiry bytes (idempotent). */
    override fun close() {
        pan.fill(0)
        expiry.fill(0)
    }

    override fun toString(): String = "PilotClearCardPayload(REDACTED)"

    /** `first six` + `*`s + `last four` — never the full PAN. */
    public fun maskedPan(): String =
        buildString(pan.size) {
            for (i in pan.indices) {
                // Masks indices 6 through size-5: a 16-digit PAN shows six digits, then six stars,
                // then four digits, and a 12-digit PAN gets two stars.
                if (i in 6 until pan.size - 4) append('*') else append(pan[i].toInt().toChar())
            }
        }

    /**
     * Card fingerprint ([CardFingerprint]) over the PAN's digit values under
     * [key]. The digit values go into a scratch array that is zeroed afterwards.
     */
    public fun fingerprint(key: ByteArray): String {
        // Maps each ASCII digit back to its value; for example, '7' (55) minus '0' (48) gives 7.
        val work = ByteArray(pan.size) { (pan[it] - '0'.code.toByte()).toByte() }
        return try {
            CardFingerprint.of(work, key)
        } finally {
            work.fill(0)
        }
    }

    /**
     * Lowercase hex SHA-256 over `pan + '\n' + expiry + '\n' + '\n'`; the
     * third field is empty.
     */
    public fun canonicalDigest(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(pan)
        digest.update('\n'.code.toByte())
        digest.update(expiry)
        digest.update('\n'.code.toByte())
        digest.update('\n'.code.toByte()) // empty third field
        val bytes = digest.digest()
        return try {
            Hex.encode(bytes).lowercase(Locale.ROOT)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Splices `,"pilotClearCard":{...}` before the base body's closing `}`
     * into a new array; the base body must end with `}`.
     */
    public fun appendTo(base: ByteArray): ByteArray {
        // An empty base fails inside last() with NoSuchElementException, before this require can
        // raise IllegalArgumentException.
        require(base.last() == '}'.code.toByte())
        val prefix = ",\"pilotClearCard\":{\"pan\":\"".toByteArray(Charsets.UTF_8)
        val mid = "\",\"expiryYyMm\":\"".toByteArray(Charsets.UTF_8)
        val suffix = "\"}}".toByteArray(Charsets.UTF_8)
        // Dropping the last byte and ending with two braces closes both the new object and the
        // base, so {"a":1} becomes {"a":1,"pilotClearCard":{"pan":"…","expiryYyMm":"2512"}}. The
        // result holds clear card data and belongs to the caller.
        return base.copyOfRange(0, base.size - 1) +
            prefix + pan + mid + expiry + suffix
    }

    public companion object {

        /**
         * Builds the payload from the record's sensitive tags: the PAN from
         * 5A (or track 2 up to its separator) and the `YYMM` expiry from 5F24
         * (or track 2 right after the separator). Malformed data fails with
         * [IllegalArgumentException].
         */
        public fun from(record: CardDataRecord): PilotClearCardPayload {
            val tags = record.sensitive()
            val track2 = unpack(TlvSearch.first(tags, 0x57).orElse(null)?.value())
            var pan: ByteArray? = null
            var expiry: ByteArray? = null
            // This is set just before the arrays pass to the instance, so the finally block zeroes
            // them only when no instance was built.
            var transferred = false
            try {
                // Nibble 0x0D is the track 2 separator; a value of -1 means there is no track 2 or
                // no separator.
                val sepIndex = track2?.indexOf(0x0D.toByte()) ?: -1
                // Tag 5A wins. The track 2 fallback takes the digits before the separator only
                // when the separator sits at index 12 to 19, which are the allowed PAN lengths.
                pan = unpack(TlvSearch.first(tags, 0x5A).orElse(null)?.value())
                    ?: if (track2 != null && sepIndex in 12..19) track2.copyOfRange(0, sepIndex) else null
                val expiryTlv = unpack(TlvSearch.first(tags, 0x5F24).orElse(null)?.value())
                expiry = if (expiryTlv != null) {
                    try {
                        // Three BCD bytes unpack to six nibbles, and YYMM keeps the first four.
                        require(expiryTlv.size == 6) // YYMMDD
                        expiryTlv.copyOf(4)
                    } finally {
                        expiryTlv.fill(0)
                    }
                } else if (track2 != null && sepIndex in 12..19) {
                    // Track 2 carries YYMM right after the separator.
                    if (track2.size >= sepIndex + 5) track2.copyOfRange(sepIndex + 1, sepIndex + 5) else null
                } else {
                    null
                }
                // Validate, then convert the digit values to ASCII.
                require(pan != null && pan.size in 12..19 && pan.all { it in 0..9 })
                require(expiry != null && expiry.size == 4 && expiry.all { it in 0..9 })
                // Expiry nibbles 2,5,1,2 give month 1*10+2 = 12.
                val month = expiry[2] * 10 + expiry[3]
                require(month in 1..12)
                for (i in pan.indices) pan[i] = (pan[i] + '0'.code.toByte()).toByte()
                for (i in expiry.indices) expiry[i] = (expiry[i] + '0'.code.toByte()).toByte()
                transferred = true
                return PilotClearCardPayload(pan, expiry)
            } finally {
                // Track 2 is always zeroed, because any PAN or expiry taken from it is a copy.
                track2?.fill(0)
                if (!transferred) {
                    pan?.fill(0)
                    expiry?.fill(0)
                }
            }
        }

        private fun unpack(raw: ByteArray?): ByteArray? {
            raw ?: return null
            try {
                // BCD: two digits per byte, a trailing 0xF nibble is padding.
                require(raw.size in 1..40)
                // A trailing 0xF nibble drops one digit, so eight bytes ending in F yield 15
                // digits.
                val digitCount = raw.size * 2 - if (raw.last().toInt() and 0x0F == 0x0F) 1 else 0
                return ByteArray(digitCount) { i ->
                    val byte = raw[i / 2].toInt()
                    (if (i % 2 == 0) byte ushr 4 and 0x0F else byte and 0x0F).toByte()
                }
            } finally {
                // Zeroes the passed array on every path, including rejection.
                raw.fill(0)
            }
        }
    }
}
