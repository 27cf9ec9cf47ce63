/*
 * Lists the reasons passed to ActivationListener.onActivationFailed when activation does not
 * complete.
 */
package ng.com.gwabs.softpos.sdk

/** Machine-matchable reasons activation did not complete. */
enum class ActivationError {
    NOT_AVAILABLE,
    GATEWAY_UNAVAILABLE,
    REFUSED,
    DEVICE_KEY_FAILED,
    BAD_PARAMETERS,
    INTERNAL,
}
