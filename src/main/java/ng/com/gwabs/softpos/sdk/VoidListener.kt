/*
 * Callback that delivers a void's outcome, keyed by the request id.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Receives the outcome of a void for the given request id.
 */
public interface VoidListener {
    public fun onVoidResult(requestId: String, outcome: VoidOutcome)
}
