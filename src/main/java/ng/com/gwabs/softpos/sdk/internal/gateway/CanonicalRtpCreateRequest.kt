/*
 * Builds the bytes a device signs to create a request-to-pay, one field per line, with the phone
 * number bound only through its hash.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

/**
 * Device-signed RTP create preimage. It binds `phoneSha256Hex`, the SHA-256
 * hex of the entered phone number, rather than the number itself.
 */
internal object CanonicalRtpCreateRequest {
    const val VERSION = "v1"
    const val OP = "RTP_CREATE"

    /**
     * phoneSha256Hex is inserted exactly as given, so signer and verifier must hash the same phone
     * text and use the same hex case. Numeric fields become decimal text.
     */
    fun of(
        requestId: String,
        tenantId: String,
        merchantId: String,
        terminalId: String,
        amountMinor: Long,
        currency: String,
        reference: String,
        phoneSha256Hex: String,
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
        phoneSha256Hex,
        timestampEpochSeconds.toString(),
        attestationTicket,
    ).joinToString("\n").toByteArray(Charsets.UTF_8)
}
