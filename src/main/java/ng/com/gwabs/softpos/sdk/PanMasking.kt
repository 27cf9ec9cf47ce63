/*
 * Masks or redacts PANs in text without keeping any state. Whole fields and label/value rows keep
 * the first six and last four digit-or-star characters and star out the rest. Free text is masked
 * only where a separated digit run passes the Luhn check. Telemetry text is redacted without that
 * check. maskPanRow and maskStandalonePanRuns both fall back on maskPanField, and passesLuhn gates
 * only the free-text path.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Masking and redaction of PANs.
 *
 * - Standard masking: first 6 + stars + last 4, length preserved.
 * - Telemetry redaction: any unbroken 13–19 digit run, plus separated runs of
 *   13–19 digits, is replaced wholesale; references that look like a UUID are
 *   preserved (see [redactReference]).
 */
object PanMasking {
    /**
     * This minimum counts stars as well as digits, so a value that is already masked still
     * qualifies. At exactly 12 characters, only two middle characters get masked.
     */
    private const val MIN_PAN_CHARS = 12
    private const val MASK = '*'
    private const val REDACTED = "[REDACTED]"

    // A run of 13–19 digits, optionally separated by space, dot or dash,
    // with no letter or digit immediately adjacent. A run directly preceded
    // by `+` is left alone so `+`-prefixed reference numbers stay intact.
    private val STANDALONE_DIGIT_RUN =
        Regex("(?<![+])(?<![A-Za-z0-9])[0-9](?:[ .-]?[0-9]){12,18}(?![A-Za-z0-9])")

    /** Canonical loose UUID (case-insensitive, 8-4-4-4-12 hex groups). */
    private val UUID_SHAPE =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    // Two shapes:
    // - unbroken 13–19 digit runs, even inside longer free text
    // - separated 13–19 digit runs, like the standalone run but without the
    //   `+` exception and without a Luhn gate, so corrupted PANs are scrubbed too
    private val TELEMETRY_DIGIT_RUN =
        Regex("\\d{13,19}|(?<![A-Za-z0-9])[0-9](?:[ .-]?[0-9]){12,18}(?![A-Za-z0-9])")

    /**
     * Mask a whole value field. Returns [value] unchanged (same instance)
     * when it carries too little digit content or is already masked.
     */
    fun maskPanField(value: String): String {
        // The span runs from the first to the last digit-or-star, and separators inside it are
        // dropped. For example, "PAN: 4111 1111 1111 1111 ok" becomes "PAN: 411111******1111 ok".
        val first = value.indexOfFirst { isPanChar(it) }
        if (first < 0) return value
        val last = value.indexOfLast { isPanChar(it) }
        val core = value.substring(first, last + 1).filter { isPanChar(it) }
        if (core.length < MIN_PAN_CHARS) return value
        val middle = core.substring(6, core.length - 4)
        // The value is left alone only when every middle character is already a star. A partly
        // masked middle is masked again.
        if (middle.all { it == MASK }) return value // idempotent
        return value.substring(0, first) +
            core.take(6) + "*".repeat(middle.length) + core.takeLast(4) +
            value.substring(last + 1)
    }

    /**
     * Mask a (label, value) row as one digit sequence, so a PAN split across
     * the cell boundary is recognized whole. When the label carries no digit
     * content the value is delegated to [maskPanField].
     */
    fun maskPanRow(label: String, value: String): Pair<String, String> {
        // With no digits or stars in the label, nothing can straddle the boundary, so the value is
        // masked on its own.
        if (label.none { isPanChar(it) }) return label to maskPanField(value)
        val combined = label + value
        val panIdx = combined.indices.filter { isPanChar(combined[it]) }
        if (panIdx.size < MIN_PAN_CHARS) return label to value
        // Only the middle positions are replaced, so separators stay where they are and both parts
        // keep their lengths. For example, label "Card 411111" with value "1111111111" gives value
        // "******1111".
        val middle = panIdx.subList(6, panIdx.size - 4)
        if (middle.all { combined[it] == MASK }) return label to value // idempotent
        val masked = combined.toCharArray().also { arr -> middle.forEach { arr[it] = MASK } }
        // Splitting at the label's length gives each part back its original length.
        return String(masked, 0, label.length) to String(masked, label.length, value.length)
    }

    /**
     * Mask standalone PAN-shaped digit runs in a larger text: a run is
     * treated as a PAN only when its digits also pass the Luhn check, and is
     * then replaced by its masked digits.
     */
    fun maskStandalonePanRuns(text: String): String = STANDALONE_DIGIT_RUN.replace(text) { m ->
        val digits = m.value.filter { it in '0'..'9' }
        // A run that passes is returned as masked digits without its separators. A run that fails
        // is returned exactly as it matched.
        if (passesLuhn(digits)) maskPanField(digits) else m.value
    }

    /**
     * Redact anything that could carry a PAN before it is logged or sent to
     * telemetry: every matching digit run collapses to [REDACTED].
     */
    fun redactPanRuns(text: String): String = TELEMETRY_DIGIT_RUN.replace(text, REDACTED)

    /**
     * Redact a reference-typed value: UUID-shaped references are kept as they
     * are, every other string is scrubbed with [redactPanRuns].
     */
    fun redactReference(text: String): String =
        if (UUID_SHAPE.matches(text)) text else redactPanRuns(text)

    /**
     * Stars count as PAN characters so that masked output is recognized as masked and not masked
     * twice.
     */
    private fun isPanChar(c: Char) = c.isDigit() || c == MASK

    /** Mod-10 checksum over a pure-digit string. */
    private fun passesLuhn(digits: String): Boolean {
        // Doubling starts at the second digit from the right. For "4111111111111111", the total is
        // 8 + 14 + 8 = 30, so the check passes.
        var sum = 0
        var double = false
        for (i in digits.indices.reversed()) {
            var d = digits[i] - '0'
            if (double) {
                d *= 2
                // For a doubled digit from 10 to 18, subtracting 9 gives the sum of its two
                // digits.
                if (d > 9) d = d - 9
            }
            sum += d
            double = !double
        }
        return sum % 10 == 0
    }
}
