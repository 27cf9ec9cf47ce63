package ng.com.gwabs.softpos.sdk.internal.reversal

/**
 * Persists intent to reverse (void) a charge that could not be confirmed, so the
 * SDK can reconcile it in the background.
 */
internal interface ReversalQueue {
    /** Record a charge to reverse. */
    fun enqueue(
        requestId: String,
        reference: String,
        terminalId: String? = null
    )

    /** All charges awaiting reversal, for the background worker. */
    fun pending(): List<PendingReversal>
}
