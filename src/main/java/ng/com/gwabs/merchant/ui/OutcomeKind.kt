package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CradleApiException
import ng.com.gwabs.merchant.tms.CradleErrorCategory
import ng.com.gwabs.merchant.tms.TeasyApiException
import ng.com.gwabs.merchant.tms.TeasyErrorCategory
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

/**
 * Classifies a failed Cradle submit. Only failures the adapter marks as never having reached the
 * host, or answered with a definite refusal, can be retried; timeouts, unknown outcomes and any
 * other exception may have charged the card, so they are UNCERTAIN.
 */
internal fun cradleSubmitFailureKind(err: Throwable): OutcomeKind {
    val cradle = err as? CradleApiException ?: return OutcomeKind.UNCERTAIN
    return when (cradle.category) {
        CradleErrorCategory.OUTCOME_UNKNOWN,
        CradleErrorCategory.HOST_TIMEOUT,
        CradleErrorCategory.UNKNOWN -> OutcomeKind.UNCERTAIN
        CradleErrorCategory.TERMINAL_BLOCKED,
        CradleErrorCategory.DEVICE_NOT_PROFILED -> OutcomeKind.FATAL
        CradleErrorCategory.SESSION_EXPIRED,
        CradleErrorCategory.VALIDATION_ERROR,
        CradleErrorCategory.HOST_UNAVAILABLE,
        CradleErrorCategory.NETWORK_UNAVAILABLE,
        CradleErrorCategory.NOT_SENT -> OutcomeKind.RECOVERABLE
    }
}

/** Classifies a failed Teasy submit the same way as [cradleSubmitFailureKind]. */
internal fun teasySubmitFailureKind(err: Throwable): OutcomeKind {
    val teasy = err as? TeasyApiException ?: return OutcomeKind.UNCERTAIN
    return when (teasy.category) {
        TeasyErrorCategory.OUTCOME_UNKNOWN,
        TeasyErrorCategory.HOST_TIMEOUT,
        TeasyErrorCategory.UNKNOWN -> OutcomeKind.UNCERTAIN
        TeasyErrorCategory.TERMINAL_BLOCKED,
        TeasyErrorCategory.TERMINAL_NOT_FOUND -> OutcomeKind.FATAL
        TeasyErrorCategory.AUTH_ERROR,
        TeasyErrorCategory.VALIDATION_ERROR,
        TeasyErrorCategory.RATE_LIMITED,
        TeasyErrorCategory.HOST_UNAVAILABLE,
        TeasyErrorCategory.NETWORK_UNAVAILABLE,
        TeasyErrorCategory.NOT_SENT -> OutcomeKind.RECOVERABLE
    }
}
