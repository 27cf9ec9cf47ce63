/*
 * Renders a stored transaction as a plain-text receipt, passing each tenant and transaction field
 * through MerchantDataGuard first. A rejected field either falls back to a fixed default or has
 * its line dropped. format builds the text from top to bottom, using formatMinorUnits for amounts
 * and humanStatus for status wording. The only shared state is an immutable timestamp formatter,
 * so calls need no particular order.
 */
package ng.com.gwabs.merchant.data

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ng.com.gwabs.merchant.tms.IsoResponseCodes

object ReceiptFormatter {
    /**
     * Locale.US keeps the zone text the same on every device locale, and the immutable formatter
     * can be shared across calls.
     */
    private val timestampFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.US)

    /**
     * Returns the receipt with no trailing newline, and each optional line appears only when its
     * value passes sanitizing or its pattern.
     */
    fun format(
        tx: StoredTransaction,
        branding: TenantBranding,
        zoneId: ZoneId = ZoneId.systemDefault(),
        merchantCopy: Boolean = false,
        reprint: Boolean = false,
    ): String {
        // Each sanitizer call caps the field length, and an empty result falls back to a fixed
        // label so these header lines are never blank.
        val merchantName = MerchantDataGuard.sanitizeDisplayText(branding.merchantDisplayName, 48).ifEmpty { "GWABS Merchant" }
        val bankName = MerchantDataGuard.sanitizeDisplayText(branding.tenantBankName, 48).ifEmpty { "GWABS SoftPOS" }
        val footer = MerchantDataGuard.sanitizeDisplayText(branding.receiptFooter, 96).ifEmpty { "Thank you for your patronage" }
        val cashierName = MerchantDataGuard.sanitizeDisplayText(tx.cashierName, 48).ifEmpty { "Operator" }
        // txnType is resolved before the other fields because the PAN sanitizer, the Account/Card
        // label and the transfer lines all depend on it.
        val txnType = MerchantDataGuard.sanitizeIdentifier(tx.txnType, 32) ?: "PURCHASE"
        val sanitizedPan =
            MerchantDataGuard.sanitizeInstrumentForTxnType(txnType, tx.maskedPan) ?: "N/A"
        val sanitizedRrn = MerchantDataGuard.sanitizeRrn(tx.rrn)
        val sanitizedAuthCode = MerchantDataGuard.sanitizeAuthCode(tx.authCode)
        val sanitizedResp = MerchantDataGuard.sanitizeResponseCode(tx.responseCode)
        val terminalId = MerchantDataGuard.sanitizeScopeId(tx.terminalId) ?: "N/A"
        val merchantId = MerchantDataGuard.sanitizeScopeId(tx.merchantId)
        val reference = MerchantDataGuard.sanitizeIdentifier(tx.reference, 64) ?: "N/A"
        val formattedTime =
            Instant.ofEpochMilli(tx.createdAtMs).atZone(zoneId).format(timestampFormatter)

        return buildString {
            appendLine("================================")
            appendLine(merchantName)
            appendLine(bankName)
            // An empty sanitized address becomes null here, so no blank line is printed.
            MerchantDataGuard.sanitizeDisplayText(branding.merchantAddress, 96)
                .ifEmpty { null }
                ?.let { appendLine(it) }
            appendLine(if (merchantCopy) "MERCHANT COPY" else "CUSTOMER COPY")
            if (reprint) {
                appendLine("*** REPRINT ***")
            }
            appendLine("================================")
            appendLine("Date/Time : $formattedTime")
            appendLine("Terminal  : $terminalId")
            merchantId?.let { appendLine("Merchant  : $it") }
            appendLine("Type      : $txnType")
            appendLine("Status    : ${humanStatus(tx.status)}")
            appendLine("Amount    : ${formatMinorUnits(tx.amountMinor, tx.currency)}")
            if (MerchantDataGuard.isAccountRailTxnType(txnType)) {
                appendLine("Account   : $sanitizedPan")
            } else {
                appendLine("Card      : $sanitizedPan")
            }
            appendLine("Reference : $reference")
            // Transfer and settlement references are printed only for this exact type string.
            if (txnType == "TRANSFER_PURCHASE") {
                MerchantDataGuard.sanitizeIdentifier(tx.transferReference, 64)?.let {
                    appendLine("Transfer  : $it")
                }
                MerchantDataGuard.sanitizeIdentifier(tx.settledReference, 64)?.let {
                    appendLine("Settlement: $it")
                }
            }
            // The STAN is printed only when it is exactly six digits, and any other value is
            // skipped rather than changed.
            tx.stan?.takeIf { Regex("[0-9]{6}").matches(it) }?.let { appendLine("STAN      : $it") }
            // The AID must be 10 to 32 hex characters with an even count, so a value of 11
            // characters is dropped.
            tx.aid
                ?.takeIf { Regex("[0-9A-Fa-f]{10,32}").matches(it) && it.length % 2 == 0 }
                ?.let { appendLine("AID       : $it") }
            MerchantDataGuard.sanitizeIdentifier(tx.scheme, 24)?.let { appendLine("Scheme    : $it") }
            MerchantDataGuard.sanitizeIdentifier(tx.cvmUsed, 24)?.let { appendLine("CVM       : $it") }
            sanitizedRrn?.let { appendLine("RRN       : $it") }
            sanitizedAuthCode?.let { appendLine("Auth Code : $it") }
            sanitizedResp?.let {
                appendLine("Resp Code : $it")
                // The message title is looked up from the sanitized code, so it only ever appears
                // beneath the code line.
                appendLine("Resp Msg  : ${IsoResponseCodes.describe(it).title}")
            }
            appendLine("Operator  : $cashierName")
            appendLine("--------------------------------")
            appendLine(footer)
            // append leaves no newline after the closing rule.
            append("================================")
        }
    }

    /**
     * amountMinor always gets two decimal places, whatever the currency, so 123456 with "566"
     * gives "NGN 1,234.56".
     */
    fun formatMinorUnits(amountMinor: Long, currency: String = "566"): String {
        // After trimming, "566" and "NGN" both display as NGN, and any other value goes through
        // sanitizeCurrency.
        val safeCurrency =
            if (currency.trim() == "566" || currency.trim() == "NGN") {
                "NGN"
            } else {
                MerchantDataGuard.sanitizeCurrency(currency)
            }
        val major = BigDecimal.valueOf(amountMinor, 2)
        // A new DecimalFormat is built on each call, so no instance is shared between threads, and
        // US symbols fix comma grouping and a dot decimal point.
        val formatter = DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US))
        return "$safeCurrency ${formatter.format(major)}"
    }

    /** Column count of a 58 mm receipt line, the width of the rules printed by [format]. */
    private const val LINE_WIDTH = 32

    /** Pads [text] on the left so it sits in the middle of a receipt line; longer text is kept whole. */
    fun center(text: String, width: Int = LINE_WIDTH): String =
        if (text.length >= width) text else " ".repeat((width - text.length) / 2) + text

    /** A full-width dashed rule. */
    fun divider(width: Int = LINE_WIDTH): String = "-".repeat(width)

    /**
     * [left] and [right] on one line with spaces between them so [right] ends at the line's edge;
     * at least one space separates them when together they are too long.
     */
    fun leftRight(left: String, right: String, width: Int = LINE_WIDTH): String =
        left + " ".repeat((width - left.length - right.length).coerceAtLeast(1)) + right

    /** A Naira amount in minor units, in the same form as the receipt's Amount line. */
    fun money(amountMinor: Long): String = formatMinorUnits(amountMinor)

    /**
     * The when has no else branch, so adding a StoredTxnStatus value breaks compilation until it
     * gets a label here.
     */
    fun humanStatus(status: ng.com.gwabs.merchant.data.StoredTxnStatus): String =
        when (status) {
            ng.com.gwabs.merchant.data.StoredTxnStatus.APPROVED -> "APPROVED"
            ng.com.gwabs.merchant.data.StoredTxnStatus.DECLINED -> "DECLINED"
            ng.com.gwabs.merchant.data.StoredTxnStatus.PENDING_PAYMENT -> "AWAITING PAYMENT CONFIRMATION"
            ng.com.gwabs.merchant.data.StoredTxnStatus.PENDING_REVERSAL -> "OUTCOME PENDING (AUTO-REVERSAL QUEUED)"
            ng.com.gwabs.merchant.data.StoredTxnStatus.VOID_PENDING -> "VOID PENDING"
            ng.com.gwabs.merchant.data.StoredTxnStatus.APPROVED_NOT_REVERSED -> "APPROVED - MANUAL VOID REQUIRED"
            ng.com.gwabs.merchant.data.StoredTxnStatus.REVERSED -> "REVERSED / VOIDED"
            ng.com.gwabs.merchant.data.StoredTxnStatus.NOT_SENT -> "NOT CHARGED"
            ng.com.gwabs.merchant.data.StoredTxnStatus.FAILED -> "NOT COMPLETED"
            ng.com.gwabs.merchant.data.StoredTxnStatus.OUTCOME_UNKNOWN -> "OUTCOME UNKNOWN - VERIFY WITH BANK"
        }
}
