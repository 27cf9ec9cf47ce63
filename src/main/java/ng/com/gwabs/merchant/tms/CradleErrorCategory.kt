/*
 * Categories for classifying failed API requests, including whether the request was ever sent.
 */
package ng.com.gwabs.merchant.tms

enum class CradleErrorCategory {
    SESSION_EXPIRED, TERMINAL_BLOCKED, DEVICE_NOT_PROFILED, VALIDATION_ERROR,
    HOST_TIMEOUT, HOST_UNAVAILABLE, NETWORK_UNAVAILABLE, UNKNOWN,
    /** The request may have been sent, but its outcome is unknown. */
    OUTCOME_UNKNOWN,
    /** The request was never sent. */
    NOT_SENT,
}
