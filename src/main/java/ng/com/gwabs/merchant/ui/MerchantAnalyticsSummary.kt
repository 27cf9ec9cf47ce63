/*
 * Immutable analytics snapshot holding Long money totals, Int counts and an Int approval
 * percentage, plus a SchemeMixRow breakdown list; data class equality compares every field.
 */
package ng.com.gwabs.merchant.ui

data class MerchantAnalyticsSummary(
    val grossApprovedMinor: Long,
    val estimatedFeesMinor: Long,
    val netRevenueMinor: Long,
    val approvedCount: Int,
    val declinedCount: Int,
    val pendingCount: Int,
    val totalCount: Int,
    val approvalRatePct: Int,
    val averageTicketMinor: Long,
    val cardVolumeMinor: Long,
    val transferAndQrVolumeMinor: Long,
    val schemeBreakdown: List<SchemeMixRow>
)
