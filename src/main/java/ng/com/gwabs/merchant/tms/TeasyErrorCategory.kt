/*
 * Coarse failure kinds carried by TeasyApiException; the reconciler stops a pass on the network,
 * host and rate-limit kinds.
 */
package ng.com.gwabs.merchant.tms

/** Coarse classification of Teasy API failures. */
enum class TeasyErrorCategory {
    AUTH_ERROR,
    TERMINAL_BLOCKED,
    TERMINAL_NOT_FOUND,
    VALIDATION_ERROR,
    RATE_LIMITED,
    HOST_TIMEOUT,
    HOST_UNAVAILABLE,
    NETWORK_UNAVAILABLE,
    NOT_SENT,
    OUTCOME_UNKNOWN,
    UNKNOWN,
}
