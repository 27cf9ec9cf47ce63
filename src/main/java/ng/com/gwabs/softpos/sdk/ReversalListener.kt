/*
 * Only onReversalResolved must be implemented: the request-id variant forwards to it without the
 * id, and the unreadable-store hook does nothing unless overridden.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Callback for resolved reversals.
 */
interface ReversalListener {
    fun onReversalResolved(reference: String, resolution: ReversalResolution)

    /**
     * Called with the request id of the original transaction. Defaults to [onReversalResolved].
     */
    fun onReversalResolvedWithRequestId(
        reference: String,
        requestId: String,
        resolution: ReversalResolution,
    ) {
        onReversalResolved(reference, resolution)
    }

    /**
     * Called when stored pending reversals could not be read. Does nothing by default.
     */
    fun onReversalStoreUnreadable() {}
}
