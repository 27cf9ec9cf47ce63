/*
 * One summary line giving a transaction count and a net amount in minor units for one rail, status
 * and currency.
 */
package ng.com.gwabs.merchant.data

data class ShiftReportRow(
    val rail: LedgerRail,
    val status: StoredTxnStatus,
    val currency: String,
    val count: Long,
    val netAmountMinor: Long,
)
