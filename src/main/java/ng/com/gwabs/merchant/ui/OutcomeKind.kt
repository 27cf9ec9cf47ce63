package ng.com.gwabs.merchant.ui

import ng.com.gwabs.softpos.sdk.ErrorCode

// ─── Outcome classification ───────────────────────
enum class OutcomeKind { SUCCESS, RECOVERABLE, UNCERTAIN, FATAL }

/**
 * Classifies a failed payment by its SDK error code. Codes after which the host may still have
 * taken the money are UNCERTAIN; for QR and request-to-pay sales (an intent was issued) a lost
 * connection is uncertain too. Terminal trust and activation failures are FATAL; the rest can be
 * retried.
 */
internal fun paymentFailureKind(code: ErrorCode, intentIssued: Boolean): OutcomeKind = when (code) {
    ErrorCode.TIMEOUT,
    ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING -> OutcomeKind.UNCERTAIN
    ErrorCode.NETWORK,
    ErrorCode.GATEWAY_UNAVAILABLE -> if (intentIssued) OutcomeKind.UNCERTAIN else OutcomeKind.RECOVERABLE
    ErrorCode.DEVICE_NOT_TRUSTED,
    ErrorCode.TERMINAL_BLOCKED,
    ErrorCode.TERMINAL_NOT_ACTIVATED,
    ErrorCode.NOT_ACTIVATED,
    ErrorCode.NFC_UNAVAILABLE -> OutcomeKind.FATAL
    else -> OutcomeKind.RECOVERABLE
}
