/*
 * Immutable transaction result with an approval flag, codes, message and raw summary. switchLeg
 * defaults to null.
 */
package ng.com.gwabs.merchant.tms

data class TmsTransactionResult(
    val approved: Boolean,
    val responseCode: String,
    val approvalCode: String?,
    val rrn: String,
    val stan: String?,
    val message: String,
    val switchLeg: String? = null,
    val rawSummary: String,
)
