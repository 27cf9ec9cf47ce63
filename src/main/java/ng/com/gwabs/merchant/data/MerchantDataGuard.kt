/*
 * Validates and normalizes merchant transaction fields by matching each value against a fixed
 * shape, then keeping it, dropping it to null or empty, or replacing it with a mask.
 * sanitizeDetails applies the field rules to a whole StoredTransaction through copy, while the
 * other functions handle single values. A shared PAN-like digit-run pattern rejects or redacts raw
 * card numbers, and a value that is wholly a UUID is exempt from it. The object holds only
 * immutable patterns and sets, so calls need no particular order.
 */
package ng.com.gwabs.merchant.data

/**
 * Shape guards for stored merchant data.
 *
 * These guards accept already-masked instrument values, request identifiers
 * and terminal metadata, and drop or redact anything that does not fit.
 */
internal object MerchantDataGuard {

    /**
     * Example: 123456******1234 passes, but an unmasked 16-digit number fails because it has no
     * asterisks.
     */
    private val MASKED_PAN_REGEX =
        Regex("""^[0-9]{4,6}\*{2,9}[0-9]{4}$""")
    /**
     * Requires exactly six asterisks between three letters or digits and four digits, e.g.
     * 012******6789.
     */
    private val MASKED_ACCOUNT_REGEX =
        Regex("""^[A-Z0-9]{3}\*{6}[0-9]{4}$""")

    private val REQUEST_ID_REGEX =
        Regex("""^[A-Za-z0-9_-]{1,64}$""")
    /**
     * Used only with matches, so the whole string must be a UUID. An all-digit UUID such as
     * 12345678-1234-1234-1234-123456789012 holds hyphen-separated digit runs that the PAN-like
     * pattern would catch, hence the exemption.
     */
    private val UUID_PATTERN =
        Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""")
    private val RRN_REGEX = Regex("""^[A-Za-z0-9_-]{1,32}$""")
    private val AUTH_CODE_REGEX =
        Regex("""^[A-Za-z0-9]{1,16}$""")
    private val RESPONSE_CODE_REGEX =
        Regex("""^[A-Za-z0-9_-]{1,16}$""")
    private val CURRENCY_REGEX =
        Regex("""^[0-9A-Z]{3}$""")
    private val HEX_COLOR_REGEX =
        Regex("""^#[0-9A-Fa-f]{6}$""")
    private val CONTROL_CHARS_REGEX =
        Regex("""[\u0000-\u001F\u007F]+""")

    /**
     * Detects a run of 13 to 19 digits, optionally separated by single spaces
     * or hyphens, that is not part of a longer digit run - the shape of a raw
     * PAN left in text.
     */
    private val PAN_LIKE_SEQUENCE_REGEX =
        Regex("""(?<!\d)(?:\d[ -]?){12,18}\d(?!\d)""")

    private val SCHEMES = setOf("VISA", "MASTERCARD", "VERVE", "AFRIGO", "UNKNOWN")
    private val CVMS = setOf("ONLINE_PIN", "NO_CVM", "CONSUMER_DEVICE_CVM")
    // Accepted payment-brand application labels; any other label is dropped.
    private val LABELS = setOf(
        "VISA", "VISA CREDIT", "VISA DEBIT", "VISA ELECTRON",
        "V PAY", "INTERLINK", "PLUS", "US DEBIT", "MASTERCARD",
        "MASTERCARD DEBIT", "DEBIT MASTERCARD", "MAESTRO",
        "CIRRUS", "VERVE", "AFRIGO", "AFRIGO DEBIT", "AFRIGO CREDIT",
        "AFRIGO PREPAID", "AFRIGO CARD",
    )
    // Known switch legs. Unknown legs are dropped.
    private val SWITCH_LEGS = setOf("sandbox", "up", "isw", "upproxy", "nibss")

    // EMV AIDs are uppercase hex starting with 'A', 5 to 16 bytes
    // (10..32 hex chars).
    private val AID_PATTERN = Regex("A[0-9A-F]{9}(?:[0-9A-F]{2}){0,11}")

    // STAN: six digits.
    private val LAST_STAN = Regex("[0-9]{6}")

    // ISO 3166 numeric country code: three digits.
    private val COUNTRY_PATTERN = Regex("[0-9]{3}")

    // Stored timestamps are Unix epoch seconds; only values from 1 up to
    // (excluding) 253402300800, the start of year 10000, are kept.

    // Transfer references: token-shaped, not a bare 10-digit account number,
    // and free of PAN-like digit runs.
    private val TRANSFER_REF_PATTERN = Regex("[A-Za-z0-9_.-]{1,64}")
    private val ACCOUNT_LENGTH_DIGITS = Regex("[0-9]{10}")

    /**
     * Each field is recased to fit its set or pattern and kept only if it matches in full;
     * otherwise it becomes null, never a mask. A rejected intentId comes back from
     * sanitizeRequestId as an empty string and is turned into null here. Country code 000 is
     * refused even though it fits three digits.
     */
    fun sanitizeDetails(tx: StoredTransaction): StoredTransaction =
        tx.copy(
            scheme = tx.scheme?.uppercase()?.takeIf { it in SCHEMES },
            stan = tx.stan?.takeIf { it.matches(LAST_STAN) },
            aid = tx.aid?.uppercase()?.takeIf { it.matches(AID_PATTERN) },
            cvmUsed = tx.cvmUsed?.uppercase()?.takeIf { it in CVMS },
            applicationLabel = tx.applicationLabel?.uppercase()?.takeIf { it in LABELS },
            issuerCountryCode = tx.issuerCountryCode
                ?.takeIf { it.matches(COUNTRY_PATTERN) && it != "000" },
            timestampEpochSeconds = tx.timestampEpochSeconds
                ?.takeIf { it > 0 && it < 253402300800L },
            switchLeg = tx.switchLeg?.lowercase()?.takeIf { it in SWITCH_LEGS },
            intentId = tx.intentId?.let(::sanitizeRequestId)?.takeIf(String::isNotEmpty),
            expiresAtEpochSeconds = tx.expiresAtEpochSeconds
                ?.takeIf { it > 0 && it < 253402300800L },
            paidAtEpochSeconds = tx.paidAtEpochSeconds
                ?.takeIf { it > 0 && it < 253402300800L },
            transferReference = transferReference(tx.transferReference),
            settledReference = transferReference(tx.settledReference),
        )

    /**
     * Admit a transfer reference only if it is token-shaped and does not
     * contain the given account number; otherwise null.
     */
    internal fun transferReference(raw: String?, accountNumber: String? = null): String? =
        raw?.takeIf {
            // All four checks must hold: allowed characters; not exactly ten digits, so 0123456789
            // fails but ref-0123456789 passes; no 13-to-19 digit run unless the value is a UUID;
            // and no copy of a non-blank account number inside it.
            TRANSFER_REF_PATTERN.matches(it) &&
            !ACCOUNT_LENGTH_DIGITS.matches(it) &&
                (UUID_PATTERN.matches(it) || !PAN_LIKE_SEQUENCE_REGEX.containsMatchIn(it)) &&
                (accountNumber.isNullOrBlank() || !it.contains(accountNumber))
        }

    // Account-rail transaction types carry a masked account number;
    // all others carry a masked PAN (123456******1234).

    fun isAccountRailTxnType(txnType: String?): Boolean =
        txnType == "QR_PURCHASE" ||
            txnType == "RTP_PURCHASE" ||
            txnType == "TRANSFER_PURCHASE"

    fun sanitizeInstrumentForTxnType(txnType: String?, raw: String?): String? =
        if (isAccountRailTxnType(txnType)) sanitizeMaskedAccount(raw)
        else sanitizeMaskedPan(raw)

    fun sanitizeMaskedPan(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Wrong-shaped input is kept as a bare mask rather than dropped, so the field stays
        // present without its digits; blank or null input gives null.
        return if (MASKED_PAN_REGEX.matches(value)) value else "****"
    }

    fun sanitizeMaskedAccount(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return if (MASKED_ACCOUNT_REGEX.matches(value)) value else "****"
    }

    /**
     * This never returns null: rejected, blank or null input all give an empty string.
     */
    fun sanitizeRequestId(raw: String?): String {
        val value = raw?.trim().orEmpty()
        return if (
            REQUEST_ID_REGEX.matches(value) &&
            (UUID_PATTERN.matches(value) || !PAN_LIKE_SEQUENCE_REGEX.containsMatchIn(value))
        ) value else ""
    }

    /**
     * Both blank and wrong-shaped values give null; a 16-digit value fits the length rule but
     * fails the PAN-like check.
     */
    fun sanitizeRrn(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        return if (value.isEmpty()) null else value.takeIf {
            RRN_REGEX.matches(it) && !PAN_LIKE_SEQUENCE_REGEX.containsMatchIn(it)
        }
    }

    fun sanitizeAuthCode(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        return if (value.isEmpty()) null else value.takeIf {
            AUTH_CODE_REGEX.matches(it) && !PAN_LIKE_SEQUENCE_REGEX.containsMatchIn(it)
        }
    }

    fun sanitizeResponseCode(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        return if (value.isEmpty()) null else value.takeIf {
            RESPONSE_CODE_REGEX.matches(it) && !PAN_LIKE_SEQUENCE_REGEX.containsMatchIn(it)
        }
    }

    fun sanitizeCurrency(raw: String?): String {
        val value = raw?.trim()?.uppercase().orEmpty()
        // Input is uppercased first, so abc is accepted as ABC; anything else gets 566.
        return if (CURRENCY_REGEX.matches(value)) value else "566"
    }

    /**
     * Control characters are deleted, and PAN-like runs are masked in place rather than rejected,
     * so ref 1234 5678 9012 3456 becomes ref ****. Truncation follows redaction, so the length
     * limit cannot cut a PAN into a shorter run that escapes the mask.
     */
    fun sanitizeIdentifier(raw: String?, maxLen: Int = 64): String? {
        val cleaned = raw
            ?.replace(CONTROL_CHARS_REGEX, "")
            ?.trim()
            .orEmpty()
        val redacted = if (UUID_PATTERN.matches(cleaned)) {
            cleaned
        } else {
            cleaned.replace(PAN_LIKE_SEQUENCE_REGEX, "****")
        }
        return redacted.trim().take(maxLen).ifEmpty { null }
    }

    /** Strips control characters, trims and truncates; empty becomes null. */
    fun sanitizeScopeId(raw: String?, maxLen: Int = 32): String? =
        raw?.replace(CONTROL_CHARS_REGEX, "")
            ?.trim()
            ?.take(maxLen)
            ?.ifEmpty { null }

    /**
     * A stored scope id matches the wanted value either as given or in its
     * sanitized form.
     */
    fun scopeIdMatches(stored: String?, wanted: String?): Boolean =
        stored == wanted ||
            (stored != null && stored == sanitizeIdentifier(wanted, maxLen = 32))

    /**
     * Control characters become spaces before redaction, so digits split by a newline still form a
     * space-separated run that the PAN pattern catches; null gives an empty string.
     */
    fun sanitizeDisplayText(raw: String?, maxLen: Int = 64): String =
        raw.orEmpty()
            .replace(CONTROL_CHARS_REGEX, " ")
            .replace(PAN_LIKE_SEQUENCE_REGEX, "****")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(maxLen)

    /**
     * Matching values are returned uppercased, so #a1b2c3 becomes #A1B2C3; the fallback is
     * returned without being checked.
     */
    fun sanitizeHexColor(raw: String?, fallback: String): String {
        val value = raw?.trim().orEmpty()
        return if (HEX_COLOR_REGEX.matches(value)) value.uppercase() else fallback
    }
}
