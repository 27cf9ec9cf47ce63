/*
 * Describes a created RTP intent with a masked phone, an expiry in epoch seconds and approval
 * fields that default to null.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

data class RtpIntentCreatedSnapshot(
    val intentId: String,
    val requestId: String,
    val status: String,
    val maskedPhone: String,
    val expiresAtEpochSeconds: Long,
    val authCode: String? = null,
    val rrn: String? = null,
    val payerMaskedAccount: String? = null,
    val responseCode: String? = null,
)
