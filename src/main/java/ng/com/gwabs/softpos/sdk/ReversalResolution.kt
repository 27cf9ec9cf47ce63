package ng.com.gwabs.softpos.sdk

/** Result of a deferred reversal. */
enum class ReversalResolution {
    /** Transaction was reversed. */
    REVERSED,

    /** Reversal was declined. */
    DECLINED,

    /** Reversal was not sent. */
    NOT_SENT,

    /** Original transaction remains approved and was not reversed. */
    APPROVED_NOT_REVERSED,
}
