/*
 * Turns the SDK's card-read callbacks for a managed-switch purchase into sale UI states and, at
 * the end, one finishPayment call. onEvent maps each read event to a status message, payment step
 * and cancel flag. onResult either records an error straight away or starts authorization with
 * ChargeViaGwabsManagedDurable and finishes once it completes. Both callbacks first compare
 * viewModel.activeAttempt with this listener's reference, and all tap-time values are fixed when
 * the listener is built, so a later sale cannot change what this one reports.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import androidx.lifecycle.viewModelScope

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.CardReadEvent
import ng.com.gwabs.softpos.sdk.CardReadListener
import ng.com.gwabs.softpos.sdk.CardReadResult
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TxnResult

/**
 * Card-read listener for a managed-switch sale. On [CardReadResult.Success]
 * the authorization runs in the app scope ([ChargeViaGwabsManagedDurable])
 * and the payment is finished from the view model scope.
 */
internal class ChargeViaGwabsManagedListener(
    private val viewModel: SaleViewModel,
    private val reference: String,
    private val amount: Long,
    private val accountLabel: String,
    private val cashierSnapshot: CashierAccount,
    private val terminalStatus: TerminalStatus,
    private val tidAtTap: String?,
    private val midAtTap: String?,
    private val baseUrlAtTap: String,
    private val sessionTokenAtTap: String,
    private val accountTypeAtTap: AccountType,
    private val txModeAtTap: String,
) : CardReadListener {
    override fun onEvent(event: CardReadEvent) {
        // Keep the merchant session alive while the card is being read.
        if (viewModel.isAppInForeground) viewModel.touchSession()
        // touchSession runs before this check, so even a superseded attempt keeps the session
        // alive, but only the attempt whose reference is still active may change the sale state.
        if (viewModel.activeAttempt != reference) return
        // The when is used as an expression with no else branch, so it must cover every
        // CardReadEvent; each event yields a pair of operator text and payment step.
        val (message, step) = when (event) {
            CardReadEvent.PresentCard -> "Present contactless card" to PaymentStep.CARD
            CardReadEvent.PresentCardAgain -> "Hold card steady on upper back of phone" to PaymentStep.CARD
            CardReadEvent.Reading -> "Reading contactless card…" to PaymentStep.CARD
            CardReadEvent.RemoveCard -> "Remove card" to PaymentStep.CARD
            CardReadEvent.EnterPin -> "Customer entering PIN…" to PaymentStep.VERIFYING
            CardReadEvent.Sealing -> "Securing card payload…" to PaymentStep.AUTHORIZING
        }
        // Cancel is offered only while waiting for a card, a re-tap or the PIN; during Reading,
        // RemoveCard and Sealing the button is disabled.
        viewModel.state = SaleState.InProgress(
            amountMinor = amount, message = message, step = step,
            accountTypeLabel = accountLabel,
            cancellable = event == CardReadEvent.PresentCard
                || event == CardReadEvent.PresentCardAgain || event == CardReadEvent.EnterPin,
        )
    }

    override fun onResult(result: CardReadResult) {
        // A result for a reference that is no longer the active attempt is dropped, so
        // finishPayment is never called for it from here.
        if (viewModel.activeAttempt != reference) return
        when (result) {
            is CardReadResult.Error -> {
                // The SDK detail is sanitized (one line, at most 220 chars) and
                // appended to the operator-facing message; a trust failure also
                // gets an accessibility hint.
                val rawDetail = result.detail
                // Line breaks collapse to single spaces before trimming and truncation, e.g. "
                // Bad\r\nclock " becomes "Bad clock"; a blank or missing detail becomes null and
                // adds no Detail line.
                val detail = rawDetail
                    ?.replace(Regex("[\\r\\n]+"), " ")?.trim()?.take(220)?.takeIf { it.isNotBlank() }
                // TERMINAL_BLOCKED means the licence could not be confirmed. The
                // clock hint is a best-effort substring match on the SDK detail.
                val message = if (result.code == ErrorCode.TERMINAL_BLOCKED) {
                    buildString {
                        append("This terminal's SoftPOS licence could not be confirmed, so ")
                        append("the tap was not started and nothing was charged. ")
                        append("Connect to the internet and try again; if it keeps happening, contact support.")
                        if (detail != null && detail.contains("clock", ignoreCase = true)) {
                            append(" Check that the phone's date and time are set automatically.")
                        }
                    }
                } else {
                    buildString {
                        // Other codes start from the view model's error text, then add the
                        // optional hint and the detail, each on its own line.
                        append(viewModel.errorText(result.code, null))
                        val hint = when (result.code) {
                            ErrorCode.DEVICE_NOT_TRUSTED -> viewModel.accessibilityHint()
                            else -> null
                        }
                        if (hint != null) append("\n").append(hint)
                        if (detail != null) append("\nDetail: ").append(detail)
                    }
                }
                // Send a best-effort heartbeat after a licence refusal.
                if (result.code == ErrorCode.TERMINAL_BLOCKED) viewModel.sendHeartbeatAsync()
                // Error results are recorded against the tap-time terminal and merchant IDs, with
                // a TxnResult.Error carrying this reference as its transaction ID.
                viewModel.finishPayment(
                    reference = reference, amount = amount,
                    type = "PURCHASE",
                    cashier = cashierSnapshot,
                    terminal = terminalStatus,
                    result = TxnResult.Error(reference = reference, code = result.code),
                    overrideTerminalId = tidAtTap, overrideMerchantId = midAtTap, detailOverride = message,
                    // A licence refusal gets its own label; other errors show the
                    // card error code.
                    responseLabelOverride = if (result.code == ErrorCode.TERMINAL_BLOCKED)
                        "LICENCE · Not verified" else "CARD · ${result.code.name}",
                    accountTypeLabelOverride = accountLabel,
                )
            }
            is CardReadResult.Success -> {
            val payload = result.payload
            // Cancel is turned off here because the card data is already sealed and authorization
            // is about to begin.
            viewModel.state = SaleState.InProgress(
                amountMinor = amount, message = "Authorizing via Northwind Switch…",
                step = PaymentStep.AUTHORIZING, accountTypeLabel = accountLabel,
                cancellable = false,
            )
            val app = viewModel.merchantApp()
            val tms = viewModel.tmsLab.managedAdapter
            // Authorization runs as a Deferred in the app-wide scope on the IO dispatcher, so it
            // keeps running even if the view model scope is cancelled.
            val durable = app.appScope.async(Dispatchers.IO) {
                viewModel.managedSaleOutcome(
                    app, tms, reference, amount, payload, cashierSnapshot,
                    baseUrlAtTap, sessionTokenAtTap, accountTypeAtTap, txModeAtTap,
                )
            }
            // If the view model is cleared, this coroutine is cancelled and finishPayment is not
            // called from here, although the durable work still completes.
            viewModel.viewModelScope.launch {
                val outcome = durable.await()
                // On success the terminal and merchant IDs come from the sealed payload rather
                // than the tap-time values, and rrn, stan, response fields, the unknown-outcome
                // flag and the sale record all come from the durable outcome.
                viewModel.finishPayment(
                    reference = reference, amount = amount,
                    type = "PURCHASE",
                    cashier = cashierSnapshot,
                    terminal = terminalStatus, result = outcome.result,
                    overrideTerminalId = payload.terminalId, overrideMerchantId = payload.merchantId,
                    overrideRrn = outcome.rrn, overrideStan = outcome.stan, detailOverride = outcome.detail,
                    telemetryDetailOverride = outcome.telemetryDetail,
                    responseCodeOverride = outcome.responseCode,
                    responseLabelOverride = outcome.responseLabel,
                    accountTypeLabelOverride = accountLabel,
                    outcomeUnknown = outcome.outcomeUnknown,
                    recorded = outcome.record,
                )
            }
        }
        }
    }
}
