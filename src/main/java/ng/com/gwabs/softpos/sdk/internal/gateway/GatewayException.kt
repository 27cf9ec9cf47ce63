/*
 * Carries a gateway failure as a kind plus reason code, with the message built as "KIND:reason",
 * for example "NOT_SENT:GATEWAY_NOT_CONFIGURED".
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

/**
 * A gateway failure surfaced to orchestration. [kind] tells whether the
 * request was never sent (NOT_SENT) or its outcome is unknown
 * (OUTCOME_UNKNOWN); [reason] is a stable reason code.
 */
internal class GatewayException(
    val kind: Kind,
    val reason: String,
    cause: Throwable? = null,
) : Exception("${kind.name}:$reason", cause) {
    enum class Kind { NOT_SENT, OUTCOME_UNKNOWN }
}
