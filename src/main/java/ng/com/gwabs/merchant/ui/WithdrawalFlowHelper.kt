/*
 * Supports a withdrawal flow with stateless helpers that can be called in any order. It reuses a
 * pending request key only while the amount is unchanged, and it classifies payout status strings
 * ignoring case and surrounding spaces. It also builds a one-line summary in which the account
 * number is masked.
 */
package ng.com.gwabs.merchant.ui

object WithdrawalFlowHelper {
    private val finalPayoutStatuses = setOf(
        "SUCCESS",
        "COMPLETED",
        "PAID",
        "FAILED",
        "REVERSED",
        "CANCELLED"
    )

    /**
     * Keys look like "wd_" plus the current epoch milliseconds plus a random number from 1000 to
     * 9999.
     */
    fun generateKey(): String = "wd_${System.currentTimeMillis()}_${(1000..9999).random()}"

    fun resolveKey(
        pendingKey: String?,
        pendingAmountMinor: Long?,
        amountMinor: Long,
        generate: () -> String = { generateKey() }
    ): Pair<String, Long> {
        // Example: pendingKey " wd_1_2345 " with 500 pending and 500 requested returns
        // ("wd_1_2345", 500). A blank key, a null pending amount or a different amount calls
        // generate().
        val reusableKey = pendingKey
            ?.trim()
            ?.takeIf { it.isNotEmpty() && pendingAmountMinor == amountMinor }
        return (reusableKey ?: generate()) to amountMinor
    }

    fun isFinalPayoutStatus(status: String): Boolean = status.trim().uppercase() in finalPayoutStatuses

    fun isFailedPayoutResponse(status: String): Boolean = status.trim().uppercase() == "FAILED"

    fun maskAccountNumber(accountNumber: String): String {
        val clean = accountNumber.trim()
        if (clean.length <= 4) return clean
        // Example: "0123456789" becomes "******6789". Inputs of four characters or fewer are
        // returned unmasked.
        return "*".repeat(clean.length - 4) + clean.takeLast(4)
    }

    fun buildSummary(
        amountMinor: Long,
        feeMinor: Long,
        bankName: String,
        accountNumber: String,
        accountName: String
    ): String {
        // The net amount is clamped at zero, so an amount of 100 with a fee of 150 shows a net of
        // 0.
        val netMinor = (amountMinor - feeMinor).coerceAtLeast(0L)
        val maskedAccount = maskAccountNumber(accountNumber)
        return buildString {
            append("Amount: ").append(formatKobo(amountMinor))
            append(" | Fee: ").append(formatKobo(feeMinor))
            append(" | Net to bank: ").append(formatKobo(netMinor))
            append(" | Destination: ").append(bankName.ifBlank { "Settlement Bank" })
            append(" · ").append(maskedAccount)
            append(" · ").append(accountName.ifBlank { "Account Owner" })
        }
    }
}
