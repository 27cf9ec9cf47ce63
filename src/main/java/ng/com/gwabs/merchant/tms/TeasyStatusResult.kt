package ng.com.gwabs.merchant.tms

/**
 * Payment status for an RRN. [reversed] tells whether the payment was
 * reversed.
 */
data class TeasyStatusResult(
    val status: String,
    val responseCode: String?,
    val description: String,
    /** The rrn the poll was issued for. */
    val rrn: String,
    val terminalId: String?,
    /** Ledger leg, when reported. */
    val leg: String?,
    val authCode: String?,
    val reversed: Boolean,
)
