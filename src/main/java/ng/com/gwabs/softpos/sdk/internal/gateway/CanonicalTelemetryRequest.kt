/*
 * Builds the bytes a device signs for one telemetry event, with each field on its own line in a
 * fixed order.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

internal object CanonicalTelemetryRequest {
    const val VERSION = "v1"
    const val OP = "TELEMETRY"

    fun of(
        eventId: String,
        tenantId: String,
        merchantId: String,
        terminalId: String,
        rail: String,
        amountBand: String,
        pinStepReached: Boolean,
        outcome: String,
        abandonedStage: String?,
        durationMs: Long,
        timestampEpochSeconds: Long,
        attestationTicket: String,
    ): ByteArray = listOf(
        VERSION,
        OP,
        eventId,
        tenantId,
        merchantId,
        terminalId,
        rail,
        amountBand,
        pinStepReached.toString(),
        outcome,
        abandonedStage ?: "",
        durationMs.toString(),
        timestampEpochSeconds.toString(),
        attestationTicket,
    ).joinToString("\n").toByteArray(Charsets.UTF_8)
}
