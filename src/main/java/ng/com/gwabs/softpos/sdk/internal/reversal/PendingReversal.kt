/*
 * Holds one queued reversal's identity, retry schedule and outcome as an immutable value that the
 * store serialises field by field. An entry built with only the required fields has zero attempts
 * and is due at once, because nextAttemptAtMs defaults to enqueuedAtMs.
 */
package ng.com.gwabs.softpos.sdk.internal.reversal

/**
 * One pending reversal kept in a [ReversalStore].
 *
 * [requestId] is the queue identity and dedupe key. [reference] is the reversal
 * reference kept for this entry. [attempts] counts tries so far, of which
 * [approvedAttempts] were approved; [nextAttemptAtMs] is when the next try is due.
 * [resolution] is null while the entry is unresolved, which [resolved] reports.
 * [terminalId] is the terminal recorded for the entry, or null if none was recorded.
 */
data class PendingReversal(
    val requestId: String,
    val reference: String,
    val enqueuedAtMs: Long,
    val attempts: Int = 0,
    val nextAttemptAtMs: Long = enqueuedAtMs,
    val lastStatus: String? = null,
    val approvedAttempts: Int = 0,
    val resolution: String? = null,
    val terminalId: String? = null,
) {
    /**
     * Depends only on resolution; lastStatus and approvedAttempts do not affect it.
     */
    val resolved: Boolean get() = resolution != null
}
