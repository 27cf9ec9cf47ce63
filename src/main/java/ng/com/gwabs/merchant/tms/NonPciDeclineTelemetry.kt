/*
 * Builds a one-line, length-capped decline summary from a response code and an encrypted
 * transaction payload, and also exposes the list of ICC tag IDs found in it. `format` cleans and
 * trims each payload field, maps the CVM to a short code, and pulls a few EMV values from a single
 * BER-TLV walk over the ICC hex. It joins them into a fixed `key=value` prefix and then appends as
 * many tag IDs as still fit. `tagIds` runs the same parser, so both outputs agree on which tags
 * are listed.
 */
package ng.com.gwabs.merchant.tms

import java.util.Locale
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload

object NonPciDeclineTelemetry {
    /**
     * Hard ceiling on the returned string; every return path in `format` ends with `take(MAX_LEN)`
     * or stops appending before this length.
     */
    private const val MAX_LEN = 155

    fun format(responseCode: String, payload: EncryptedTransactionPayload): String {
        // Each field is cleaned and then cut to a fixed width, so one oversized field cannot push
        // out all the rest.
        val rc = sanitize(responseCode).ifBlank { "96" }.take(6)
        val tvr = sanitizeHex(payload.tvr).ifBlank { "-" }.take(10)
        val psn = sanitizeHex(payload.panSequenceNumber).ifBlank { "-" }.take(3)
        val aid = sanitizeHex(payload.aid).ifBlank { "-" }.take(16)
        // Any value outside the three known names, including blank, becomes OTHER.
        val cvm = payload.cvmPerformed.trim().uppercase(Locale.US).let {
            when (it) {
                "NO_CVM" -> "NONE"
                "ONLINE_PIN" -> "PIN"
                "CONSUMER_DEVICE_CVM" -> "CDCVM"
                else -> "OTHER"
            }
        }
        val iccInfo = parseIccDataSafely(payload.iccDataHex)
        val prefix = "RC $rc|cid=${iccInfo.cid}|tvr=$tvr|aip=${iccInfo.aip}|9f34=${iccInfo.cvmResults}|9f09=${iccInfo.appVersion}|iad=${iccInfo.iadPrefix}|psn=$psn|cvm=$cvm|aid=$aid|t="
        // If the fixed fields alone reach the cap, the result is the cut prefix with no tag list
        // at all.
        if (prefix.length >= MAX_LEN) return prefix.take(MAX_LEN)
        if (iccInfo.tagIds.isEmpty()) return (prefix + "-").take(MAX_LEN)

        val out = StringBuilder(MAX_LEN).append(prefix)
        var addedAny = false
        for (tag in iccInfo.tagIds) {
            val sepLen = if (addedAny) 1 else 0
            // The separator counts only after the first tag; e.g. with the builder at 150, adding
            // `9F27` (150+0+4=154) fits, but a following `82` needs 154+1+2=157 > 155 and stops
            // the loop.
            if (out.length + sepLen + tag.length > MAX_LEN) break
            if (addedAny) out.append(',')
            out.append(tag)
            addedAny = true
        }
        // Reached when even the first tag did not fit, so `t=` still gets a placeholder if there
        // is room.
        if (!addedAny && out.length < MAX_LEN) out.append('-')
        return out.toString().take(MAX_LEN)
    }

    fun tagIds(iccDataHex: String): List<String> = parseIccDataSafely(iccDataHex).tagIds

    private data class ParsedIccSummary(
        val tagIds: List<String>,
        val cid: String,
        val aip: String,
        val cvmResults: String,
        val appVersion: String,
        val iadPrefix: String
    )

    // Walks the BER-TLV data, skipping 00/FF padding and stopping at the first malformed element.
    private fun parseIccDataSafely(iccDataHex: String): ParsedIccSummary {
        /**
         * Empty, odd-length or non-hex input yields no tags and `-` for every value.
         */
        val b = decodeHexOrNull(iccDataHex) ?: return ParsedIccSummary(emptyList(), "-", "-", "-", "-", "-")
        /**
         * Keeps first-seen order and lists a repeated tag once.
         */
        val tags = LinkedHashSet<String>()
        var cid = "-"
        var aip = "-"
        var cvmResults = "-"
        var appVersion = "-"
        var iadPrefix = "-"
        var i = 0
        while (i < b.size) {
            val first = b[i].toInt() and 0xFF
            i++
            if (first == 0x00 || first == 0xFF) continue

            val isConstructed = (first and 0x20) != 0
            var tagHex = "%02X".format(Locale.US, first)
            // Multi-byte tag IDs are capped at three bytes; a longer or cut-off tag ends the walk
            // and returns what was gathered so far.
            if ((first and 0x1F) == 0x1F) {
                var tagBytes = 1
                while (true) {
                    if (i >= b.size || tagBytes >= 3) return ParsedIccSummary(tags.toList(), cid, aip, cvmResults, appVersion, iadPrefix)
                    val next = b[i].toInt() and 0xFF
                    i++
                    tagBytes++
                    tagHex += "%02X".format(Locale.US, next)
                    if ((next and 0x80) == 0) break
                }
            }

            if (i >= b.size) break
            val lenByte = b[i].toInt() and 0xFF
            i++
            val len: Int = if (lenByte < 0x80) {
                lenByte
            } else {
                // Long-form lengths of one or two octets are accepted, so at most 65535.
                val octets = lenByte and 0x7F
                if (octets == 0 || octets > 2 || i + octets > b.size) break
                var acc = 0
                repeat(octets) {
                    acc = (acc shl 8) or (b[i].toInt() and 0xFF)
                    i++
                }
                acc
            }
            if (len < 0 || i + len > b.size) break

            // Constructed templates are skipped whole by `i += len`; their child tags are not
            // walked, listed or read.
            if (!isConstructed && tagHex !in SENSITIVE_TAG_HEXES) {
                tags.add(tagHex)
                when {
                    tagHex == "9F27" && len == 1 -> cid = toHex(b, i, 1)
                    tagHex == "82" && len == 2 -> aip = toHex(b, i, 2)
                    tagHex == "9F34" && len == 3 -> cvmResults = toHex(b, i, 3)
                    tagHex == "9F09" && len == 2 -> appVersion = toHex(b, i, 2)
                    // Only the first eight bytes at most of the issuer data are kept.
                    tagHex == "9F10" && len >= 1 -> iadPrefix = toHex(b, i, minOf(len, 8))
                }
            }
            i += len
        }
        return ParsedIccSummary(tags.toList(), cid, aip, cvmResults, appVersion, iadPrefix)
    }

    private fun decodeHexOrNull(raw: String): ByteArray? {
        val clean = raw.trim()
        // Odd length or any non-hex character makes the whole input unusable rather than partly
        // decoded.
        if (clean.isEmpty() || clean.length % 2 != 0) return null
        val out = ByteArray(clean.length / 2)
        var idx = 0
        while (idx < out.size) {
            val hi = Character.digit(clean[idx * 2], 16)
            val lo = Character.digit(clean[idx * 2 + 1], 16)
            if (hi < 0 || lo < 0) return null
            out[idx] = ((hi shl 4) or lo).toByte()
            idx++
        }
        return out
    }

    private fun toHex(bytes: ByteArray, offset: Int, len: Int): String {
        val out = StringBuilder(len * 2)
        for (j in 0 until len) out.append("%02X".format(Locale.US, bytes[offset + j].toInt() and 0xFF))
        return out.toString()
    }

    private fun sanitize(raw: String): String {
        return raw
            .replace(Regex("[^A-Za-z0-9,=|_ -]"), "")
            .trim()
    }

    private fun sanitizeHex(raw: String): String {
        return raw
            .uppercase(Locale.US)
            .replace(Regex("[^0-9A-F]"), "")
    }

    // Tags carrying cardholder data; never reported.
    private val SENSITIVE_TAG_HEXES = setOf("5A", "57", "56", "5F20", "5F24", "9F1F", "9F20", "9F6B", "9F0B")
}
