/*
 * Builds the bytes signed for a parameter pull: version, operation, terminal ID and epoch seconds,
 * one per line.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

/**
 * Device-signed parameter pull preimage.
 */
internal object CanonicalParameterRequest {
    fun of(terminalId: String, epochSeconds: Long): ByteArray =
        listOf("v1", "PARAMETERS", terminalId, epochSeconds.toString()).joinToString("\n").toByteArray(Charsets.UTF_8)
}
