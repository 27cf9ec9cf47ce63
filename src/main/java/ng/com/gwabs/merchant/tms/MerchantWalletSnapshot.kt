/*
 * Immutable snapshot of a merchant wallet: limits, balance buckets, lifetime totals, settlement
 * account and fee settings, plus ledger and payout lists. All amounts are Long minor units.
 */
package ng.com.gwabs.merchant.tms

/**
 * Defaults are evaluated only at construction, so copy(availableMinor = 9000) keeps the old
 * consolidatedAvailableMinor; for example, after building with 5000 it stays 5000.
 */
data class MerchantWalletSnapshot(
    val partnerId: String,
    val kycTier: String,
    val kybStatus: String,
    val singleLimitMinor: Long,
    val dailyLimitMinor: Long,
    val withdrawableMinor: Long,
    val availableMinor: Long,
    val pendingMinor: Long,
    val heldMinor: Long,
    val totalCreditedMinor: Long,
    val totalSettledMinor: Long,
    val totalFeesPaidMinor: Long,
    val settlementBankCode: String,
    val settlementBankName: String,
    val settlementAccountNumber: String,
    val settlementAccountName: String,
    val settlementCycle: String,
    /** Epoch seconds at which the current settlement hold ends;
     *  0 when not on hold. */
    val settlementHoldUntilEpochSeconds: Long = 0,
    val payoutFlatMinor: Long,
    val cardMdrBps: Int,
    val emtlEnabled: Boolean,
    val ledger: List<MerchantLedgerEntryItem>,
    val payouts: List<MerchantPayoutItem>,
    /** Main available balance plus sub-account balances;
     *  defaults to the main available balance. */
    val consolidatedAvailableMinor: Long = availableMinor,
    /** Sum of sub-account bucket balances. */
    val subAccountsTotalMinor: Long = 0,
)
