/*
 * Flat telemetry record of one transaction attempt: identifiers, rail, amount band, PIN progress,
 * outcome, abandoned stage and duration.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

data class TelemetryWireEvent(
    val eventId: String, val tenantId: String, val merchantId: String,
    val terminalId: String, val rail: String, val amountBand: String,
    val pinStepReached: Boolean, val outcome: String, val abandonedStage: String?,
    val durationMs: Long,
)
