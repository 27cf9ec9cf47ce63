/*
 * Callback for a card probe, receiving either result lines or an ErrorCode.
 */
package ng.com.gwabs.softpos.sdk

/** Reports the outcome of a card probe. */
interface CardProbeListener {
    fun onProbeComplete(lines: List<String>)
    fun onProbeFailed(error: ErrorCode)
}
