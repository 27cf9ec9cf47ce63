/*
 * Turns the SDK's callbacks for a single tap attempt into sale screen states and then into a
 * finished payment. onEvent maps each reader prompt to a progress message, a payment step and
 * whether Cancel is shown. onResult either records a failed read through finishPayment, or starts
 * authorization in the application scope and lets the view model scope await it through
 * onCradleResult. Both callbacks do nothing once the view model's activeAttempt differs from
 * this listener's reference, so late callbacks from an earlier tap cannot overwrite a newer sale.
 * The cashier, terminal status, base URL, session token and serial are captured at tap time and
 * used as they were then.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.CardReadEvent
import ng.com.gwabs.softpos.sdk.CardReadListener
import ng.com.gwabs.softpos.sdk.CardReadResult
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TxnResult

/**
 * Receives SDK progress and the final card-read result for one contactless attempt.
 */
internal class CradleCardReadListener(
    private val viewModel: SaleViewModel,
    private val reference: String,
    private val amount: Long,
    private val accountLabel: String,
    private val cashierSnapshot: CashierAccount,
    private val terminalStatus: TerminalStatus,
    private val baseUrlAtTap: String,
    private val sessionTokenAtTap: String,
    private val effectiveSerial: String,
) : CardReadListener {

    override fun onEvent(event: CardReadEvent) {
        // This runs before the attempt check, so any reader event, even one for a stale attempt,
        // keeps the session alive while the app is in the foreground.
        if (viewModel.isAppInForeground) viewModel.touchSession()
        // Stale-attempt guard: a newer tap replaces activeAttempt, and this listener then stops
        // driving the screen.
        if (viewModel.activeAttempt != reference) return
        val (msg, step) = when (event) {
            CardReadEvent.PresentCard -> "Present contactless card" to PaymentStep.CARD
            CardReadEvent.PresentCardAgain -> "Hold card steady on upper back of phone" to PaymentStep.CARD
            CardReadEvent.Reading -> "Reading contactless card…" to PaymentStep.CARD
            CardReadEvent.RemoveCard -> "Remove card" to PaymentStep.CARD
            CardReadEvent.EnterPin -> "Customer entering PIN…" to PaymentStep.VERIFYING
            CardReadEvent.Sealing -> "Securing card payload…" to PaymentStep.AUTHORIZING
        }
        // Cancel is offered only while waiting for a card or a PIN. It is hidden during Reading,
        // RemoveCard and Sealing.
        val cancel = event == CardReadEvent.PresentCard ||
            event == CardReadEvent.PresentCardAgain ||
            event == CardReadEvent.EnterPin
        viewModel.state = SaleState.InProgress(amount, msg, step, accountLabel, cancellable = cancel)
    }

    override fun onResult(result: CardReadResult) {
        if (viewModel.activeAttempt != reference) return
        when (result) {
            is CardReadResult.Error -> {
                // Single-line, length-capped SDK detail shown alongside the friendly error text.
                val safeDetail = result.detail
                    ?.replace(Regex("[\\r\\n]+"), " ")
                    ?.trim()
                    ?.take(220)
                    ?.takeIf { it.isNotBlank() }
                // A licence refusal that mentions the clock points at the device date/time settings.
                val licenceClockHint = safeDetail?.contains("clock", ignoreCase = true) == true
                // TERMINAL_BLOCKED gets its own fixed licence message instead of errorText. On
                // this path the SDK detail is never appended; it only decides whether the clock
                // hint is added.
                val licenceRefusal = result.code == ErrorCode.TERMINAL_BLOCKED
                val merchantCard = buildString {
                    if (licenceRefusal) {
                        append(
                            "This terminal's SoftPOS licence could not be confirmed, so the tap was not started and nothing was charged. ",
                        )
                        append("Connect to the internet and try again; if it keeps happening, contact support.")
                        if (licenceClockHint) {
                            append(" Check that the phone's date and time are set automatically.")
                        }
                    } else {
                        // Example: a DEVICE_NOT_TRUSTED error with detail "Timeout\r\nretry"
                        // becomes the errorText line, then the accessibility hint if there is one,
                        // then "Detail: Timeout retry" on its own line.
                        append(viewModel.errorText(result.code, null))
                        val trustHint =
                            if (result.code == ErrorCode.DEVICE_NOT_TRUSTED) viewModel.accessibilityHint() else null
                        if (trustHint != null) append("\n").append(trustHint)
                        if (safeDetail != null) append("\nDetail: ").append(safeDetail)
                    }
                }
                // The SDK failed before producing a TxnResult, so synthesize an Error for it.
                if (licenceRefusal) {
                    // A heartbeat is started only for licence refusals. The failed sale is still
                    // recorded right after.
                    viewModel.sendHeartbeatAsync()
                }
                // The merchant-facing text travels as the detail, and the label reads, for
                // example, "CARD · DEVICE_NOT_TRUSTED". There is no card payload, so the terminal
                // and merchant IDs come from the view model.
                viewModel.finishPayment(
                    reference = reference,
                    amount = amount,
                    type = "PURCHASE",
                    cashier = cashierSnapshot,
                    terminal = terminalStatus,
                    result = TxnResult.Error(reference, result.code),
                    overrideTerminalId = viewModel.cradleTerminalId,
                    overrideMerchantId = viewModel.preferences.cradleMerchantId,
                    detailOverride = merchantCard,
                    responseLabelOverride =
                        if (licenceRefusal) "LICENCE · Not verified" else "CARD · ${result.code.name}",
                    accountTypeLabelOverride = accountLabel,
                )
            }
            is CardReadResult.Success -> {
                // The screen switches to authorizing with Cancel disabled before any network work
                // starts, because the card data has already been captured.
                viewModel.state = SaleState.InProgress(
                        amount, "Authorizing transaction…", PaymentStep.AUTHORIZING, accountLabel,
                        cancellable = false,
                    )
                val host = viewModel.merchantApp()
                val adapter = viewModel.tmsLab.cradleAdapter
                // Authorize in the app scope so the sale completes even if the view model's scope is
                // cancelled; the view model scope only waits for the outcome and renders it.
                val durable = host.appScope.async(Dispatchers.IO) {
                    // cradleDurableSale receives the sealed payload together with the credentials
                    // captured at tap time, not the view model's current values.
                    viewModel.awaitCradleSaleDurable(
                        host, adapter, reference, amount, result.payload, cashierSnapshot,
                        baseUrlAtTap, sessionTokenAtTap, effectiveSerial,
                    )
                }
                // This coroutine only waits for the outcome and renders it. If the view model
                // scope is cancelled, rendering stops but the deferred keeps running in appScope.
                viewModel.viewModelScope.launch {
                    viewModel.onCradleResult(
                        durable, reference, amount, cashierSnapshot, terminalStatus,
                        result.payload, accountLabel,
                    )
                }
            }
        }
    }
}
