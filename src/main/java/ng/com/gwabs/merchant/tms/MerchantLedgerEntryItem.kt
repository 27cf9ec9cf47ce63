/*
 * Holds one ledger entry as an immutable value with Long amount, fee and resulting balance.
 */
package ng.com.gwabs.merchant.tms

data class MerchantLedgerEntryItem(
    val entryId: String,
    val entryType: String,
    val amountMinor: Long,
    val feeMinor: Long,
    val balanceAfterMinor: Long,
    val reference: String,
    val description: String,
    val timestampEpochSeconds: Long
)
