/*
 * Models each screen of a sale as one immutable state: amount entry, waiting for a QR scan or
 * request-to-pay approval, an in-flight payment, the final outcome, and transfer collection. Every
 * state carries amountMinor, so the amount is kept as the flow moves between states. Because the
 * interface is sealed, a when over SaleState can be exhaustive.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.TransferIntent

internal sealed interface SaleState {
    /**
     * Starting state. The amount typed here is copied forward into whichever waiting or in-flight
     * state follows.
     */
    data class EnterAmount(
        val amountMinor: Long,
    ) : SaleState

    /**
     * Waiting on a QR code. intentId identifies this payment attempt, and expiresAtEpochSeconds
     * marks when the code lapses.
     */
    data class AwaitingQrScan(
        val amountMinor: Long,
        val qrPayload: String,
        val intentId: String,
        /** Epoch seconds after which the QR code expires. */
        val expiresAtEpochSeconds: Long,
    ) : SaleState

    /**
     * Same shape as AwaitingQrScan, but holds a masked phone number instead of a QR payload.
     */
    data class AwaitingRtpApproval(
        val amountMinor: Long,
        val maskedPhone: String,
        val intentId: String,
        val expiresAtEpochSeconds: Long,
    ) : SaleState

    /**
     * step defaults to PREPARING and cancellable to true, so a new state allows cancelling until a
     * copy sets it to false.
     */
    data class InProgress(
        val amountMinor: Long,
        val message: String,
        val step: PaymentStep = PaymentStep.PREPARING,
        /** Optional user-selected account type label. */
        val accountTypeLabel: String? = null,
        /** Whether the in-flight payment may still be cancelled. */
        val cancellable: Boolean = true,
    ) : SaleState

    /**
     * txn is nullable, so a failure with no stored record can still show title and detail. Every
     * later field defaults to null or false, so a plain outcome needs only the first five
     * arguments.
     */
    data class Done(
        val amountMinor: Long,
        val kind: OutcomeKind,
        val title: String,
        val detail: String,
        val txn: StoredTransaction?,
        val error: ErrorCode? = null,
        /** True when [txn] was loaded for receipt reprint. */
        val reprint: Boolean = false,
        /** Bank response code, when known. */
        val responseCode: String? = null,
        /** Human label for the bank response code, when known. */
        val responseLabel: String? = null,
        /** Staged CoT to (re)attempt, if any. */
        val pendingCot: PendingCot? = null,
        /** CoT confirmation status, if any. */
        val cotConfirmed: Boolean? = null,
        /** True while a CoT confirmation is being retried from this screen. */
        val cotRetrying: Boolean = false,
        /** Label of the account type the cashier selected, if any. */
        val accountTypeLabel: String? = null,
        /** Detail recorded for telemetry, if any. */
        val telemetryDetail: String? = null,
    ) : SaleState

    /**
     * Transfer collection: shows the transfer instructions while the
     * payment's arrival is being checked.
     */
    class TransferCollection(
        val amountMinor: Long,
        val txn: StoredTransaction?,
        val instructions: TransferIntent?,
        val checking: Boolean,
        val message: String,
    ) : SaleState
}
