/*
 * Immutable sales-summary snapshot with counts, Long gross totals and recent sales; profit and
 * low-stock count default to zero when omitted.
 */
package ng.com.gwabs.merchant.tms

data class PosSalesSummaryItem(
    val totalSalesCount: Int,
    val todaySalesCount: Int,
    val totalGrossMinor: Long,
    val todayGrossMinor: Long,
    val topCategory: String,
    val recentSales: List<PosSaleItem>,
    val estimatedProfitMinor: Long = 0L,
    val lowStockCount: Int = 0,
)
