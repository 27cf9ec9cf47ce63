/*
 * Reasons a terminal parameter set can be refused; ParameterException carries one of them.
 */
package ng.com.gwabs.softpos.sdk.internal.terminal

/** Why terminal parameters were rejected. */
enum class ParameterRejection {
    BAD_SIGNATURE,
    MALFORMED,
    UNSUPPORTED_VERSION,
    TERMINAL_MISMATCH,
    EXPIRED,
    OUT_OF_RANGE,
}
