/*
 * Holds a QR payment intent's state: its payload, its expiry in epoch seconds and optional
 * approval details.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

data class QrIntentStatusSnapshot(
    val intentId: String,
    val requestId: String,
    val status: String,
    val qrPayload: String,
    val expiresAtEpochSeconds: Long,
    val authCode: String? = null,
    val rrn: String? = null,
    val payerMaskedAccount: String? = null,
    val responseCode: String? = null,
) {
    /**
     * The status field is a plain String, so the type does not limit it to these values.
     */
    companion object {
        const val PENDING = "PENDING"
        const val APPROVED = "APPROVED"
        const val CANCELLED = "CANCELLED"
        const val FAILED = "FAILED"
        const val EXPIRED = "EXPIRED"
    }
}
