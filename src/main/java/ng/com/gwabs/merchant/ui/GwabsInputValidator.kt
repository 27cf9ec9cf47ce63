/*
 * Stateless validators for merchant form fields, each returning null on success or the first
 * failing check's message, since checks run in a fixed order and stop at the first failure.
 * validateNairaAmount and validateNonNegativeInt instead return a pair of parsed value and error,
 * where exactly one side is non-null. Regexes are compiled once as fields of the object and reused
 * on every call.
 */
package ng.com.gwabs.merchant.ui

/**
 * Validation helpers for self-service merchant flows.
 *
 * All helpers return `null` on success or a human-readable error message on failure.
 */
object GwabsInputValidator {

    // ---- Email ----------------------------------------------------------------------------

    private val EMAIL_REGEX = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    /**
     * Validates a user-supplied email address. Trims whitespace and rejects empty entries
     * with explicit reasons distinguishing required from malformed input.
     */
    fun validateEmail(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return "Email address is required."
        if (!EMAIL_REGEX.matches(value)) return "Enter a valid email address (e.g. name@business.ng)."
        return null
    }

    // ---- Password -------------------------------------------------------------------------

    /** Validates a freshly-chosen password; rejects too-short entries. */
    fun validatePassword(
        raw: String,
        minLen: Int = 8,
    ): String? {
        // The input is not trimmed, so spaces count toward the length, and empty input gets this
        // message rather than a "required" one.
        if (raw.length < minLen) return "Password must be at least $minLen characters."
        return null
    }

    // ---- Phone ----------------------------------------------------------------------------

    private val NG_LOCAL_PHONE_REGEX = Regex("^0[789][01]\\d{8}$")
    /**
     * The local form is 0 plus 10 digits (11 in all); the international form is an optional plus,
     * then 234 and 10 digits, with the network prefix limited to 7/8/9 followed by 0/1.
     */
    private val NG_INTL_PHONE_REGEX = Regex("^\\+?234[789][01]\\d{8}$")

    /**
     * Validates a Nigerian mobile number. Accepts both `0XXXXXXXXXX` and `+234XXXXXXXXXX`
     * forms (with optional `+`). Non-Nigerian international numbers, landlines and shorter
     * codes are rejected.
     */
    fun validateNigerianPhone(raw: String): String? {
        // Only spaces and hyphens are removed, so "0803-123 4567" becomes "08031234567" and
        // matches, while other separators such as parentheses are rejected.
        val compact = raw.trim().replace(" ", "").replace("-", "")
        if (compact.isEmpty()) return "Phone number is required."
        val ok = NG_LOCAL_PHONE_REGEX.matches(compact) || NG_INTL_PHONE_REGEX.matches(compact)
        if (!ok) return "Enter a valid Nigerian number (e.g. 08031234567 or +2348031234567)."
        return null
    }

    // ---- Bank account ---------------------------------------------------------------------

    private val NUBAN_REGEX = Regex("^\\d{10}$")

    /** Validates a 10-digit Nigerian NUBAN account number. */
    fun validateNuban(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return "Account number is required."
        // Only the ends are trimmed, so internal spaces make a 10-digit number fail.
        if (!NUBAN_REGEX.matches(value)) return "Enter a valid 10-digit NUBAN account number."
        return null
    }

    // ---- BVN / NIN ------------------------------------------------------------------------

    private val ELEVEN_DIGIT_ID_REGEX = Regex("^\\d{11}$")

    /** Validates an 11-digit Nigerian BVN or NIN identifier. */
    fun validateBvnOrNin(raw: String, label: String): String? {
        val value = raw.trim()
        // Both messages use the caller's label, which lets one method serve BVN and NIN fields.
        if (value.isEmpty()) return "$label is required."
        if (!ELEVEN_DIGIT_ID_REGEX.matches(value)) return "$label must be exactly 11 digits."
        return null
    }

    // ---- Amount (Naira major units) -------------------------------------------------------

    /**
     * Validates a Naira amount typed by the user and returns the parsed minor-unit (kobo) value.
     * Accepts optional thousands separators (`,`) and an optional fractional component with up
     * to two decimal places. Zero, negative, or non-numeric input returns a validation message.
     */
    fun validateNairaAmount(
        raw: String,
        minMinor: Long = 10_000L, // default min of ₦100.00
        maxMinor: Long? = null,
        availableMinor: Long? = null,
        feeMinor: Long = 0L,
    ): Pair<Long?, String?> {
        // Commas, the naira sign and spaces are removed wherever they appear, so "₦1,250.5"
        // becomes "1250.5".
        var clean = raw.trim().replace(",", "").replace("₦", "").replace(" ", "")
        if (clean.isEmpty()) return null to "Enter an amount."
        
        // "12." splits into "12" and an empty fraction and is worth 1200 kobo, while ".5" fails
        // the whole-part check below.
        val parts = clean.split('.')
        if (parts.size > 2) return null to "Enter a valid Naira amount."
        
        val whole = parts[0]
        // A minus sign fails here, so the later zero check only ever sees a zero amount.
        if (whole.isEmpty() || !whole.all { it.isDigit() }) return null to "Enter numbers only."
        
        val frac = if (parts.size == 2) {
            if (parts[1].length > 2) return null to "Maximum of 2 decimal places (kobo) allowed."
            if (!parts[1].all { it.isDigit() }) return null to "Maximum of 2 decimal places (kobo) allowed."
            parts[1]
        } else {
            ""
        }
        
        // toLongOrNull gives null for 19 or more digits that overflow a Long, which is reported as
        // too large.
        val nairaWhole = whole.toLongOrNull() ?: return null to "Amount is too large."
        // Padding makes "5" mean 50 kobo, not 5, and turns an empty fraction into 0.
        val koboFrac = frac.padEnd(2, '0').toLongOrNull() ?: 0L
        
        // Keeps nairaWhole * 100 + 99 within Long range.
        if (nairaWhole > (Long.MAX_VALUE - 99L) / 100L) {
            return null to "Amount is too large."
        }
        
        // For example, nairaWhole 1250 and koboFrac 50 give 125050.
        val minor = nairaWhole * 100L + koboFrac
        if (minor <= 0L) return null to "Amount must be greater than zero."
        // With the default minimum of 10000 kobo, an input of "99.99" (9999 kobo) is rejected.
        if (minor < minMinor) {
            return null to "Minimum amount is ${formatKobo(minMinor)}."
        }
        // A null or non-positive maxMinor disables the limit.
        if (maxMinor != null && maxMinor > 0L && minor > maxMinor) {
            return null to "Exceeds single transaction limit (${formatKobo(maxMinor)})."
        }
        if (availableMinor != null) {
            // A negative fee counts as zero; for example, an amount of 500000 plus a fee of 5000
            // gives 505000, which fails against an available balance of 503000.
            val totalDebit = feeMinor.coerceAtLeast(0L) + minor
            if (totalDebit > availableMinor) {
                // The total is shown only when a fee was added, because otherwise it equals the
                // amount.
                val msg = if (feeMinor > 0) {
                    "Insufficient balance (Total debit ${formatKobo(totalDebit)} exceeds ${formatKobo(availableMinor)})."
                } else {
                    "Insufficient balance (${formatKobo(availableMinor)} available)."
                }
                return null to msg
            }
        }
        return minor to null
    }

    // ---- PIN ------------------------------------------------------------------------------

    private val WEAK_PINS: Set<String> = setOf(
        "0000", "1111", "2222", "3333", "4444", "5555", "6666", "7777", "8888", "9999",
        "0123", "1234", "2345", "3456", "4567", "5678", "6789", "9876", "8765", "7654", "6543",
        "5432", "4321", "3210",
        "000000", "111111", "222222", "333333", "444444", "555555", "666666", "777777",
        "888888", "999999", "012345", "123456", "654321", "543210",
    )

    /**
     * Validates a transaction PIN. Requires digits only, enforces a fixed length (when
     * [requiredLength] > 0) or a [4..6] digit range otherwise, rejects trivially sequential or
     * monotonic sequences, and may optionally match a confirmation entry.
     */
    fun validateTransactionPin(
        pin: String,
        requiredLength: Int = 4,
        confirmPin: String? = null,
        previousPin: String? = null,
    ): String? {
        val value = pin.trim()
        if (value.isEmpty()) return "PIN is required."
        if (!value.all { it.isDigit() }) return "PIN must contain digits only."
        // A positive requiredLength demands that exact length, and zero or a negative value
        // switches to the 4 to 6 digit range below.
        if (requiredLength > 0 && value.length != requiredLength) {
            return "PIN must be exactly $requiredLength digits."
        }
        if (requiredLength <= 0 && value.length !in 4..6) {
            return "PIN must be 4 to 6 digits."
        }
        // Repeated digits of any length are caught by the set size, while runs like "1234" rely on
        // the list; "1212" passes both checks.
        val isMonotonic = value.toSet().size == 1 || value in WEAK_PINS
        if (isMonotonic) return "Choose a stronger PIN (avoid repeated or sequential digits)."
        val confirm = confirmPin?.trim()
        // The strength check runs before the match check, so a weak PIN reports weakness even when
        // the confirmation differs, and a null confirmation skips this step.
        if (confirm != null && value != confirm) return "PINs do not match."
        val previous = previousPin?.trim()
        // Both sides are trimmed before comparing, so " 1357" counts as equal to "1357".
        if (previous != null && value == previous) return "New PIN must be different from current PIN."
        return null
    }

    // ---- Free-text helpers ----------------------------------------------------------------

    /** Generic length-bounded text, measured after trimming. */
    fun validateRequiredText(
        raw: String,
        label: String,
        minLen: Int = 2,
        maxLen: Int = 80,
    ): String? {
        val value = raw.trim()
        // There is no separate empty check, so blank input gets the minimum-length message.
        if (value.length < minLen) return "$label must be at least $minLen characters."
        if (value.length > maxLen) return "$label must be at most $maxLen characters."
        return null
    }

    /** Slug-safe shop URL segment: lowercase letters, digits, and hyphens, no leading/trailing hyphen. */
    private val STORE_SLUG_REGEX = Regex("^[a-z0-9](?:[a-z0-9-]{1,38}[a-z0-9])$")

    /**
     * Input is lowercased before matching, so "My-Shop" is accepted as "my-shop". The pattern
     * needs an alphanumeric first and last character around 1 to 38 middle characters, giving 3 to
     * 40 in all: "a-b" passes, "ab" fails, and repeated hyphens inside are allowed.
     */
    fun validateStoreSlug(raw: String): String? {
        val value = raw.trim().lowercase()
        if (value.isEmpty()) return "Store slug is required."
        if (!STORE_SLUG_REGEX.matches(value)) {
            return "Use 3–40 lowercase letters, numbers, or hyphens (no leading/trailing hyphen)."
        }
        return null
    }

    /** Validates a non-negative integer. */
    fun validateNonNegativeInt(
        raw: String,
        label: String,
    ): Pair<Int?, String?> {
        val value = raw.trim()
        if (value.isEmpty()) return null to "$label is required."
        // Values outside the Int range also get the whole-number message, and a parsed negative is
        // rejected on the next line.
        val parsed = value.toIntOrNull() ?: return null to "$label must be a whole number."
        if (parsed < 0) return null to "$label cannot be negative."
        return parsed to null
    }
}
