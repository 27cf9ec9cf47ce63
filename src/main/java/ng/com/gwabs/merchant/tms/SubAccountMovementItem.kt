/*
 * Describes one sub-account ledger entry, with its amount and the balance after it as Long minor
 * units.
 */
package ng.com.gwabs.merchant.tms

data class SubAccountMovementItem(
    val entryId: String,
    val subAccountId: String,
    val direction: String,
    val category: String,
    val amountMinor: Long,
    val balanceAfterMinor: Long,
    val counterpartyLabel: String,
    val reference: String,
    val narration: String,
    val createdAtEpochSeconds: Long,
)
