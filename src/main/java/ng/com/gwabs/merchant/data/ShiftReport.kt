/*
 * Bundles a shift's start and end times with its summary rows, plus optional closing and merchant,
 * terminal and cashier details.
 */
package ng.com.gwabs.merchant.data

data class ShiftReport(
    val startMs: Long,
    val endMs: Long,
    val rows: List<ShiftReportRow>,
    val closedAtMs: Long? = null,
    val closedById: String? = null,
    val merchantId: String? = null,
    val terminalId: String? = null,
    val cashierId: String? = null,
)
