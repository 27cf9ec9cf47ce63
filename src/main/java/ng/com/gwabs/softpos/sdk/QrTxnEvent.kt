/*
 * QR transaction progress events: code being created, then payload ready with its expiry.
 */
package ng.com.gwabs.softpos.sdk

sealed interface QrTxnEvent {
    data object CreatingCode : QrTxnEvent
    data class QrReady(
        val qrPayload: String,
        val intentId: String,
        val expiresAtEpochSeconds: Long,
    ) : QrTxnEvent
}
