/*
 * Immutable summary of one closed shift: cashier and terminal, approved and declined counts, Long
 * money amounts, handover note and close time in epoch seconds.
 */
package ng.com.gwabs.merchant.tms

data class ShiftHandoverItem(
    val shiftId: String,
    val cashierName: String,
    val terminalId: String,
    val approvedCount: Int,
    val declinedCount: Int,
    val cardVolumeMinor: Long,
    val transferVolumeMinor: Long,
    val netExpectedMinor: Long,
    val declaredCashDropMinor: Long,
    val varianceMinor: Long,
    val handoverNote: String,
    val closedAtEpochSeconds: Long
)
