/*
 * Builds the UTF-8 bytes a device signs to create a QR payment, with one field per line in a fixed
 * order.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

/**
 * Device-signed QR create preimage.
 */
internal object CanonicalQrCreateRequest {
    const val VERSION = "v1"
    const val OP = "QR_CREATE"

    fun of(
        requestId: String,
        tenantId: String,
        merchantId: String,
        terminalId: String,
        amountMinor: Long,
        currency: String,
        reference: String,
        timestampEpochSeconds: Long,
        attestationTicket: String,
    ): ByteArray = listOf(
        VERSION,
        OP,
        requestId,
        tenantId,
        merchantId,
        terminalId,
        amountMinor.toString(),
        currency,
        reference,
        timestampEpochSeconds.toString(),
        attestationTicket,
    ).joinToString("\n").toByteArray(Charsets.UTF_8)
}
