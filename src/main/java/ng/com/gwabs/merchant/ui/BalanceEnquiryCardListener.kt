/*
 * Turns SoftPOS card-read callbacks for one balance-enquiry attempt into SaleViewModel state, and
 * drops callbacks once a different attempt is active. Each event sets an in-progress screen with a
 * message and a step. The final result either records a declined BalanceEnquiryDisplay and goes
 * back to amount entry, or passes the card payload to fetchIssuerBalance. The base URL, session
 * token, account type and verified cashier/terminal pair are given at construction and forwarded
 * unchanged to that call.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.CardReadEvent
import ng.com.gwabs.softpos.sdk.CardReadListener
import ng.com.gwabs.softpos.sdk.CardReadResult
import ng.com.gwabs.softpos.sdk.TerminalStatus

internal class BalanceEnquiryCardListener(
    private val viewModel: SaleViewModel,
    private val reference: String,
    private val accountLabel: String,
    private val trace: Pair<String, String>,
    private val baseUrlAtTap: String,
    private val sessionTokenAtTap: String,
    private val accountAtTap: AccountType,
    private val verifiedContext: Pair<CashierAccount, TerminalStatus>,
) : CardReadListener {

    override fun onEvent(event: CardReadEvent) {
        // Card activity refreshes the session only while the app is in the foreground.
        if (viewModel.isAppInForeground) {
            viewModel.touchSession()
        }
        // Once onResult clears activeAttempt, or another attempt replaces it, every later event
        // for this reference is ignored.
        if (viewModel.activeAttempt != reference) return
        // Because this when is used as an expression, it must cover every CardReadEvent.
        val (message, step) = when (event) {
            CardReadEvent.PresentCard -> "Present card to check balance" to PaymentStep.CARD
            CardReadEvent.PresentCardAgain -> "Hold card steady on upper back of phone" to PaymentStep.CARD
            CardReadEvent.Reading -> "Reading card…" to PaymentStep.CARD
            CardReadEvent.RemoveCard -> "Remove card" to PaymentStep.CARD
            CardReadEvent.EnterPin -> "Customer entering PIN…" to PaymentStep.VERIFYING
            CardReadEvent.Sealing -> "Securing balance enquiry…" to PaymentStep.AUTHORIZING
        }
        viewModel.state = SaleState.InProgress(
                amountMinor = 0L,
                message = message,
                step = step,
                accountTypeLabel = accountLabel,
                cancellable = event == CardReadEvent.PresentCard
                    || event == CardReadEvent.PresentCardAgain
                    || event == CardReadEvent.EnterPin,
            )
    }

    override fun onResult(result: CardReadResult) {
        if (viewModel.activeAttempt != reference) return
        // Clearing the attempt before handling the result means a result is processed at most
        // once.
        viewModel.activeAttempt = null
        when (result) {
            is CardReadResult.Error -> {
                viewModel.state = SaleState.EnterAmount(0L)
                // The error code's name goes in the gateway trace slot. The message falls back to
                // errorText when the SDK gives no detail, and the balance is left empty.
                viewModel.lastBalanceEnquiryResult = BalanceEnquiryDisplay(
                    approved = false,
                    maskedPan = "",
                    scheme = "CARD",
                    availableMinor = null,
                    ledgerMinor = null,
                    rrn = trace.second,
                    responseCode = result.code.name,
                    message = result.detail ?: viewModel.errorText(result.code, null),
                )
            }
            is CardReadResult.Success -> {
                val payload = result.payload
                // The fetching state is set before the launch so the screen already shows
                // authorizing while the network call runs.
                viewModel.state = SaleState.InProgress(
                        amountMinor = 0L,
                        message = "Fetching issuer balance…",
                        step = PaymentStep.AUTHORIZING,
                        accountTypeLabel = accountLabel,
                        cancellable = false,
                    )
                // The fetch runs in viewModelScope, so it is cancelled if the view model is
                // cleared.
                viewModel.viewModelScope.launch {
                    runBalanceEnquiry(
                        viewModel,
                        baseUrlAtTap,
                        sessionTokenAtTap,
                        payload,
                        accountAtTap,
                        verifiedContext,
                    )
                }
            }
        }
    }
}
