package ng.com.gwabs.softpos.sdk

/** Information about a queued reversal. */
data class PendingReversalInfo(
  /** The original request reference. */
  val reference: String,
  /** When the reversal was first queued, ms since epoch. */
  val enqueuedAtMs: Long,
  /** Number of attempts so far. */
  val attempts: Int,
  /** Request id, if known (may be empty). */
  val requestId: String = "",
)
