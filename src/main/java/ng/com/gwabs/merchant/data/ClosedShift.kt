package ng.com.gwabs.merchant.data

/**
 * Closed shift summary.
 */
data class ClosedShift(
    val startMs: Long,
    val endMs: Long,
    val closedAtMs: Long,
    val cashierId: String?,
)
