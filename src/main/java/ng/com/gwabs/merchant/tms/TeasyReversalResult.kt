package ng.com.gwabs.merchant.tms

/**
 * Outcome of a customer reversal status poll. [reversed] tells whether the
 * reversal has taken place; [status] is the reported status text.
 */
data class TeasyReversalResult(
    val reversed: Boolean,
    val status: String,
    /** Response code, null when none was reported. */
    val responseCode: String?,
    val description: String,
    /** The rrn the poll was issued for. */
    val rrn: String,
    val terminalId: String?,
    /** Ledger step, when reported. */
    val leg: String?,
)
