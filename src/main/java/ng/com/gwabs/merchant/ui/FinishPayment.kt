/*
 * Turns a finished terminal result into the final sale screen. It first gets a stored ledger
 * record, either from an earlier RecordedSale or by calling saveTransaction on the IO dispatcher.
 * A failed or throwing save ends the call early with an UNCERTAIN outcome, so nothing after it
 * runs. Otherwise the result is mapped onto a SaleState.Done, and then feedback, telemetry, the
 * store refresh, the cart commit and the wallet refresh follow, all reading the same stored
 * record. Values passed in by the caller, such as approvalDetail, approvedRc, approvedRcLabel and
 * methodLabelOverride, win over defaults taken from the result.
 */
package ng.com.gwabs.merchant.ui

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.output.MerchantFeedback
import ng.com.gwabs.merchant.tms.IsoResponseCodes
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TxnResult

/**
 * Saves the payment result on IO unless it was already recorded, shows the outcome,
 * reports it and refreshes the store.
 */
internal suspend fun finishPayment(
    viewModel: SaleViewModel,
    recorded: SaleViewModel.RecordedSale?,
    amountMinor: Long,
    result: TxnResult,
    kind: String,
    approvalDetail: String?,
    approvedRc: String?,
    approvedRcLabel: String?,
    cotOffered: PendingCot?,
    cotConfirmed: Boolean?,
    cotInFlight: Boolean,
    methodLabelOverride: String?,
    declineTelemetryDetail: String?,
    declineOutcomeUnknown: Boolean,
    qrIntent: String?,
    terminal: TerminalStatus,
    reference: String,
    cashier: CashierAccount,
    effectiveTerminalId: String?,
    effectiveMerchantId: String?,
    readRrn: String?,
    readStan: String?,
) {
    // A RecordedSale means the result was already written, so its stored record is reused and
    // saveTransaction is not called a second time.
    val stored: StoredTransaction? = if (recorded != null) recorded.let {
        if (it.failed) {
            viewModel.state = SaleState.Done(
                amountMinor,
                OutcomeKind.UNCERTAIN,
                "Check the ledger",
                it.failureDetail
                    ?: "The terminal could not save the payment result. Confirm the outcome before charging again.",
                null,
            )
            // This return inside the inline let exits finishPayment itself, so feedback, telemetry
            // and the refresh are all skipped.
            return
        }
        it.stored
    } else try {
        // The save runs on Dispatchers.IO, and any exception it throws is caught below; its result
        // may still be null, which later steps check for.
        withContext(Dispatchers.IO) {
            viewModel.finishPaymentStored(
                reference,
                amountMinor,
                kind,
                cashier,
                effectiveTerminalId,
                effectiveMerchantId,
                result,
                qrIntent,
                readRrn,
                readStan,
                declineOutcomeUnknown,
            )
        }
    } catch (_: Exception) {
        // A thrown save gets the same UNCERTAIN screen as a recorded failure, but always with the
        // fixed message because there is no failureDetail.
        viewModel.state = SaleState.Done(
            amountMinor,
            OutcomeKind.UNCERTAIN,
            "Check the ledger",
            "The terminal could not save the payment result. Confirm the outcome before charging again.",
            null,
        )
        return
    }

    // Only an Error with code PIN_REQUIRED sets requirePin; other results leave the flag as it
    // was.
    if ((result as? TxnResult.Error)?.code == ErrorCode.PIN_REQUIRED) viewModel.requirePin = true
    val approvedResult = result as? TxnResult.Approved
    viewModel.state = when (result) {
        is TxnResult.Approved -> SaleState.Done(
            amountMinor,
            OutcomeKind.SUCCESS,
            if (kind == "REFUND") "Refund approved" else "Approved",
            approvalDetail ?: if (kind == "REFUND") "Card credited" else "Payment approved",
            stored,
            responseCode = approvedRc ?: "00",
            responseLabel = approvedRcLabel ?: "RC 00 · Approved",
            pendingCot = cotOffered,
            cotConfirmed = cotConfirmed,
            cotRetrying = cotInFlight && cotOffered != null,
            accountTypeLabel = methodLabelOverride,
        )
        is TxnResult.Declined -> {
            // A code from the caller replaces the host code, so approvedRc "05" with a result code
            // of "51" shows and labels RC 05.
            val rc = approvedRc ?: result.responseCode
            SaleState.Done(
                amountMinor,
                OutcomeKind.RECOVERABLE,
                "Transaction declined",
                approvalDetail ?: IsoResponseCodes.formatDetailedMessage(rc),
                stored,
                responseCode = rc,
                responseLabel = approvedRcLabel ?: "RC ${IsoResponseCodes.shortLabel(rc)}",
                pendingCot = cotOffered,
                cotConfirmed = cotConfirmed,
                cotRetrying = cotInFlight && cotOffered != null,
                accountTypeLabel = methodLabelOverride,
                telemetryDetail = declineTelemetryDetail,
            )
        }
        is TxnResult.Error -> {
            // An unknown decline outcome forces UNCERTAIN whatever the error code is; otherwise
            // paymentFailureKind decides, and it is told whether a QR intent was present.
            val failureKind = if (declineOutcomeUnknown) {
                OutcomeKind.UNCERTAIN
            } else {
                paymentFailureKind(result.code, qrIntent != null)
            }
            // The accessibility hint is added only for DEVICE_NOT_TRUSTED errors when the caller
            // gave no detail.
            val trustHint =
                if (approvalDetail == null && result.code == ErrorCode.DEVICE_NOT_TRUSTED) {
                    viewModel.accessibilityHint()
                } else {
                    null
                }
            // The error text is chosen by sale kind. Only the errorText path receives the
            // terminal's last ticket refusal, and only for DEVICE_NOT_TRUSTED.
            val baseDetail = approvalDetail ?: when (kind) {
                "QR_PURCHASE" -> viewModel.qrErrorText(
                    result.code,
                    null,
                )
                "RTP_PURCHASE" -> viewModel.rtpErrorText(
                    result.code,
                    null,
                )
                else -> viewModel.errorText(
                    result.code,
                    if (result.code == ErrorCode.DEVICE_NOT_TRUSTED) terminal.lastTicketRefusal else null,
                )
            }
            // A base detail "X" with hint "Y" gives "X\nY"; with no hint the detail is just "X".
            val detail = baseDetail + (trustHint?.let { "\n$it" } ?: "")
            SaleState.Done(
                amountMinor,
                failureKind,
                if (declineOutcomeUnknown) {
                    "Payment status unknown"
                } else {
                    // Without an unknown decline, an UNCERTAIN kind from paymentFailureKind reads
                    // "Awaiting confirmation" and any other kind reads "Transaction incomplete".
                    if (failureKind == OutcomeKind.UNCERTAIN) {
                        "Awaiting confirmation"
                    } else {
                        "Transaction incomplete"
                    }
                },
                if (failureKind == OutcomeKind.UNCERTAIN) {
                    // An UNCERTAIN outcome drops the error text and hint, and shows either the
                    // caller's detail or a fixed host-status warning.
                    approvalDetail
                        ?: "Check the host status before repeating this transaction."
                } else {
                    detail
                },
                stored,
                result.code,
                responseCode = approvedRc,
                responseLabel = approvedRcLabel ?: result.code.name,
                accountTypeLabel = methodLabelOverride,
                telemetryDetail = declineTelemetryDetail,
            )
        }
    }
    // Merchant feedback runs only for a definite approval or decline that has a stored record;
    // errors never trigger it.
    if (stored != null && (result is TxnResult.Approved || result is TxnResult.Declined)) {
        // Prefer the card scheme from the approval details, else the stored scheme.
        val schemeBucket = approvedResult?.details?.scheme ?: stored.scheme
        MerchantFeedback.payment(viewModel.getApplication(), stored, schemeBucket)
    }
    // Telemetry is sent for every outcome that has a stored record, and the decline detail is
    // preferred over the approval detail.
    if (stored != null) {
        viewModel.reportTelemetryAsync(
            stored,
            result,
            declineTelemetryDetail ?: approvalDetail,
            methodLabelOverride,
            cotConfirmed,
        )
    }
    // If the app went to the background during the payment, record when, unless already set.
    if (!viewModel.isAppInForeground && viewModel.backgroundedAtElapsedMs == 0L) {
        viewModel.backgroundedAtElapsedMs = SystemClock.elapsedRealtime()
    }
    // The store is refreshed for every outcome that got past saving, after the state has already
    // been set.
    viewModel.refreshFromStore()
    // Close the POS cart for Approved sales only.
    if (result is TxnResult.Approved && stored != null) {
        viewModel.commitPendingPosSaleIfAny(stored.reference, stored.amountMinor)
    }
    // Refresh the wallet balance after an approval when a remote session exists.
    if (result is TxnResult.Approved && viewModel.hasRemoteSession) viewModel.refreshWallet()
}
