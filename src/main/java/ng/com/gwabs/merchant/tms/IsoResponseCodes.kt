/*
 * Turns raw ISO 8583 field 39 response codes and optional host text into titles, messages and
 * labels for the merchant. Every public entry point first runs the code through normalize. It then
 * looks the code up in a fixed catalog keyed by two-digit codes, and anything not in the catalog
 * gets a generic decline built on the spot. Host text passes through sanitizeHostMessage before it
 * can appear in any output. Only code 00 is marked successful, and the approval-type variants
 * carry success false with a check-the-host message.
 */
package ng.com.gwabs.merchant.tms

/**
 * ISO 8583 / switch response codes. Catalog keys are normalized 2-digit codes
 * (`00`, `05`, `14`, …). [describe] returns a structured [ResponseInfo]; unknown
 * codes are classified as declines (see [normalize] for code formats).
 */
object IsoResponseCodes {

    /**
     * associateBy keys the map on each entry's code, so a repeated code would keep only the last
     * entry. Every key is two characters. Normalized values of any other length, such as a
     * three-digit code other than 000, always miss the catalog and fall through to the generic
     * decline in describe.
     */
    private val catalog: Map<String, ResponseInfo> = listOf(
        ResponseInfo("00", "Approved", "Transaction approved.", isApproved = true),
        ResponseInfo("01", "Refer to Card Issuer", "Issuer requested referral. Ask customer to contact their bank or use another card.", isApproved = false),
        ResponseInfo("03", "Invalid Merchant", "Merchant ID is not recognized on the switch. Verify terminal profiling.", isApproved = false),
        ResponseInfo("04", "Pick Up Card", "Issuer flagged this card. Do not complete the sale and ask for another payment method.", isApproved = false),
        ResponseInfo("05", "Do Not Honor", "The issuing bank declined this payment. Ask customer to contact their bank or use another card.", isApproved = false),
        ResponseInfo("06", "General Error", "Card processor reported a general error. Retry once or use another card.", isApproved = false),
        ResponseInfo("07", "Pick Up Card (Special)", "Issuer flagged this card for restriction. Ask for another payment method.", isApproved = false),
        ResponseInfo("08", "Honor With Identification", "The host returned an approval-type code. Outcome unknown - check the host before charging again.", isApproved = false),
        ResponseInfo("10", "Partial Approval", "The host returned a partial approval. Outcome unknown - check the host before charging again.", isApproved = false),
        ResponseInfo("11", "Approved (VIP)", "The host returned an approval-type code. Outcome unknown - check the host before charging again.", isApproved = false),
        ResponseInfo("12", "Invalid Transaction", "This transaction type is not permitted for this card or terminal.", isApproved = false),
        ResponseInfo("13", "Invalid Amount", "Amount rejected by processor. Check the amount and try again.", isApproved = false),
        ResponseInfo("14", "Invalid Card Number", "The card number was rejected by the processor. Try tapping again or use another card.", isApproved = false),
        ResponseInfo("15", "No Such Issuer", "Card issuer could not be identified by the switch.", isApproved = false),
        ResponseInfo("25", "Record Not Found", "Original transaction record could not be located on host.", isApproved = false),
        ResponseInfo("30", "Format Error", "The processor reported a message format error. Check terminal configuration before retrying.", isApproved = false),
        ResponseInfo("39", "No Credit Account", "Card credit account was not found. Try savings or default account.", isApproved = false),
        ResponseInfo("41", "Lost Card", "This card was reported lost. Ask for another payment method.", isApproved = false),
        ResponseInfo("43", "Stolen Card", "This card was reported stolen. Ask for another payment method.", isApproved = false),
        ResponseInfo("51", "Insufficient Funds", "Insufficient funds in customer account. Ask for another card or payment method.", isApproved = false),
        ResponseInfo("52", "No Checking Account", "Checking/current account was not found for this card.", isApproved = false),
        ResponseInfo("53", "No Savings Account", "Savings account was not found for this card.", isApproved = false),
        ResponseInfo("54", "Expired Card", "This card has expired. Ask customer for an active card or another payment method.", isApproved = false),
        ResponseInfo("55", "Incorrect PIN", "Incorrect PIN entered. Ask customer to tap again and enter their PIN carefully.", isApproved = false),
        ResponseInfo("56", "No Card Record", "Card record is not available at the issuer.", isApproved = false),
        ResponseInfo("57", "Transaction Not Permitted", "Contactless or card transaction is not permitted on this card. Customer may need to enable contactless/POS with their bank.", isApproved = false),
        ResponseInfo("58", "Terminal Not Permitted", "This terminal is not permitted to perform this transaction. Check terminal setup.", isApproved = false),
        ResponseInfo("59", "Suspected Fraud", "Issuer flagged potential fraud. Ask customer to contact their bank or use another payment method.", isApproved = false),
        ResponseInfo("61", "Exceeds Withdrawal Limit", "Card transaction amount limit reached. Try a lower amount or another card.", isApproved = false),
        ResponseInfo("62", "Restricted Card", "This card is restricted by the issuer.", isApproved = false),
        ResponseInfo("63", "Security Violation", "Card security/MAC or PIN verification failed on processor. Check terminal keys and retry.", isApproved = false),
        ResponseInfo("65", "Exceeds Frequency Limit", "Card daily transaction count limit reached. Ask for another card.", isApproved = false),
        ResponseInfo("68", "Response Received Too Late", "Issuer response timed out upstream. Confirm transaction status before retrying.", isApproved = false),
        ResponseInfo("75", "PIN Tries Exceeded", "Customer PIN is locked after too many incorrect tries. Ask for another card.", isApproved = false),
        ResponseInfo("91", "Issuer Unavailable", "The issuing bank is unavailable. Try again later or use another bank's card.", isApproved = false),
        ResponseInfo("92", "Routing Error", "Transaction could not be routed to the card issuer.", isApproved = false),
        ResponseInfo("94", "Duplicate Transmission", "Duplicate RRN/STAN detected on host. Start a fresh transaction.", isApproved = false),
        ResponseInfo("96", "System Malfunction", "The processor reported a system error. Check terminal diagnostics or try again shortly.", isApproved = false),
        ResponseInfo("98", "Exceeds Cash Limit", "Transaction exceeds cash/channel limit.", isApproved = false),
    ).associateBy { it.code }

    /**
     * Normalizes switch/host DE39 values to a two-digit ISO 8583 field 39 code.
     *
     * - Whitespace and control characters are stripped first.
     * - `000` becomes `00`.
     * - A single digit is zero-padded (`5` → `05`).
     *
     * Other formats stay verbatim so [describe] can still show them in the message.
     * Returns null when nothing is left.
     */
    fun normalize(rawCode: String?): String? {
        // Characters are stripped before the empty check, so input like " \n" becomes empty and
        // yields null. Example: " 5\r\n" cleans to "5" and is then padded to "05".
        val cleaned = rawCode
            ?.filterNot { it.isWhitespace() || it.isISOControl() }
            ?: return null
        if (cleaned.isEmpty()) return null

        return when {
            cleaned == "000" -> "00"
            // Only a lone ASCII digit is padded, so "0" becomes "00" while a lone letter such as
            // "A" is returned unchanged.
            cleaned.length == 1 && cleaned[0] in '0'..'9' -> "0$cleaned"
            else -> cleaned
        }
    }

    /**
     * Two-digit DE39 codes that mean **approved, outcome unknown** (ISO 8583 variants).
     */
    private val approvalVariantCodes = setOf("08", "10", "11")

    /** True when DE39 is one of [approvalVariantCodes] after [normalize]. */
    fun isApprovalVariant(rawCode: String?): Boolean =
        normalize(rawCode)?.let { it in approvalVariantCodes } == true

    fun describe(rawCode: String?, hostMessage: String? = null): ResponseInfo {
        // A missing or blank code is reported as 96, System Malfunction, rather than as a decline
        // with no code.
        val code = normalize(rawCode) ?: "96"
        // Catalog entries are returned as they are, so hostMessage only affects the result for
        // codes outside the catalog.
        catalog[code]?.let { return it }

        val safeHost = sanitizeHostMessage(hostMessage)
        // Code 00 is always caught by the catalog, so this fallback always has success false.
        // Example: "Z1" with host text "Card blocked" gives the title "Card blocked", and with no
        // host text the title is "Declined (Z1)".
        return ResponseInfo(
            code = code,
            title = safeHost ?: "Declined ($code)",
            message = "The issuer or processor declined this payment (code $code). " +
                "Ask for another payment method.",
            isApproved = code == "00",
        )
    }

    fun shortLabel(rawCode: String?): String {
        // Null or blank input gives a plain "Declined" rather than the 96 default that describe
        // would use.
        val code = normalize(rawCode) ?: return "Declined"
        // describe normalizes again, which leaves an already-normalized code unchanged. Example:
        // "5" gives "05 · Do Not Honor", and "Z1" gives "Z1 · Declined (Z1)".
        return "$code · ${describe(code).title}"
    }

    /**
     * User-facing explanation, optionally followed by the host message,
     * ending with the raw RC.
     */
    fun formatDetailedMessage(rawCode: String?, hostMessage: String? = null): String {
        val code = normalize(rawCode)
        val safeHost = sanitizeHostMessage(hostMessage)

        // With no usable code, the text never ends with an RC suffix. Host text that is just
        // "Declined" is dropped because it adds nothing.
        if (code == null) {
            return buildString {
                append("The bank declined this payment. Ask for another payment method.")
                if (safeHost != null && !safeHost.equals("Declined", ignoreCase = true)) {
                    append(" Host: ")
                    append(safeHost)
                    if (!safeHost.endsWith('.')) append('.')
                }
            }
        }

        // The raw hostMessage is passed on and sanitized again inside describe, which yields the
        // same text as safeHost.
        val info = describe(code, hostMessage)
        // Host text is shown only when it adds something. The generic words Approved and Declined
        // are skipped, as is text already contained in the title or message. For codes outside the
        // catalog, the title is the sanitized host text itself, so this check always hides it
        // there.
        val showHost = safeHost != null &&
            !safeHost.equals("Approved", ignoreCase = true) &&
            !safeHost.equals("Declined", ignoreCase = true) &&
            !info.title.contains(safeHost, ignoreCase = true) &&
            !info.message.contains(safeHost, ignoreCase = true)

        return buildString {
            append(info.message)
            if (showHost) {
                append(" Host: ")
                append(safeHost)
                // The non-null assertion holds because showHost is only true when safeHost is
                // non-null. A period is added so the RC suffix follows a complete sentence.
                if (!safeHost!!.endsWith('.')) append('.')
            }
            // Example: code 51 with host text "Low balance" gives "Insufficient funds in customer
            // account. Ask for another card or payment method. Host: Low balance. (RC 51)".
            append(" (RC ")
            append(code)
            append(')')
        }
    }

    /**
     * Runs of carriage returns, newlines and tabs collapse into a single space. The result is then
     * trimmed and cut to 120 characters, and text that ends up empty becomes null.
     */
    private fun sanitizeHostMessage(hostMessage: String?): String? =
        hostMessage
            ?.replace(Regex("[\\r\\n\\t]+"), " ")
            ?.trim()
            ?.take(120)
            ?.takeIf { it.isNotEmpty() }
}
