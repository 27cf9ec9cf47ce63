/*
 * Immutable dispute record in which every field must be passed and none may be null; amountMinor
 * and holdAmountMinor are separate Long fields.
 */
package ng.com.gwabs.merchant.tms

data class MerchantDisputeItem(
    val disputeId: String,
    val reference: String,
    val rrn: String,
    val amountMinor: Long,
    val rail: String,
    val reasonCode: String,
    val description: String,
    val status: String,
    val holdAmountMinor: Long,
    val resolutionNote: String,
    val createdAtEpochSeconds: Long
)
