/*
 * Immutable holder for a diagnostics reply; only capabilities has a default, an empty set, so the
 * rest are required.
 */
package ng.com.gwabs.softpos.sdk

data class DiagnosticsEcho(
    val status: String,
    val serverTimeEpochSeconds: Long,
    val activeSwitchConnector: String,
    val switchMode: String,
    val switchEchoOk: Boolean,
    val switchLatencyMs: Long,
    val capabilities: Set<String> = emptySet(),
)
