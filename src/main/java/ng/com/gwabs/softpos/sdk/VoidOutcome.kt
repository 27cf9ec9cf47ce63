/*
 * Lists the possible results of a void, as passed to VoidListener.
 */
package ng.com.gwabs.softpos.sdk

public enum class VoidOutcome {
    REVERSED,
    DECLINED,
    PENDING,
    NOT_FOUND,
    GATEWAY_REFUSED,
    UNAVAILABLE,
}
