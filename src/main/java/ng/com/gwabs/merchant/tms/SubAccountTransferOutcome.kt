package ng.com.gwabs.merchant.tms

/** Outcome of a transfer between accounts, with both resulting balances (minor units). */
data class SubAccountTransferOutcome(
    val reference: String,
    val fromAccountId: String,
    val toAccountId: String,
    val amountMinor: Long,
    val fromAvailableMinor: Long,
    val toAvailableMinor: Long,
)
