package ng.com.gwabs.softpos.sdk.internal.reversal

/**
 * The reconciled outcome of a pending charge. A charge the SDK cannot reverse is
 * surfaced explicitly so a human reconciles it, never silently dropped.
 */
enum class ReversalOutcome {
    /** The gateway confirmed the charge was voided. */
    REVERSED,

    /** The gateway reported the charge as declined. */
    DECLINED,

    /** The gateway has no sent charge to void; no void was needed. */
    NOT_SENT,

    /**
     * The charge could not be confirmed as reversed (e.g. the gateway still reports
     * it as approved). Surfaced for manual reconciliation.
     */
    APPROVED_NOT_REVERSED,
}
