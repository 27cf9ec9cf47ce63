/*
 * Receives SDK callbacks for one charge, tied to a fixed reference, amount, type, cashier snapshot
 * and terminal status. Each event keeps the session alive while the app is in the foreground. It
 * updates sale state only if this reference is still the active attempt. The final result is
 * forwarded to finishPayment with the captured values.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TxnEvent
import ng.com.gwabs.softpos.sdk.TxnListener
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.TxnType

/**
 * SDK callback for a charge: maps transaction events to sale progress while the
 * attempt is still active, and finishes the payment when the result arrives.
 */
internal class ChargeTxnListener(
    private val viewModel: SaleViewModel,
    private val reference: String,
    private val amount: Long,
    private val type: TxnType,
    private val cashierSnapshot: CashierAccount,
    private val terminalStatus: TerminalStatus,
) : TxnListener {

    override fun onEvent(event: TxnEvent) {
        // The session is touched before the active-attempt check, so events from a stale attempt
        // still extend it.
        if (viewModel.isAppInForeground) {
            viewModel.touchSession()
        }
        // Events from an attempt that has been replaced are dropped, so they cannot overwrite the
        // current sale's progress.
        if (viewModel.activeAttempt != reference) {
            return
        }
        viewModel.state = SaleState.InProgress(
                amountMinor = amount,
                message = viewModel.message(event),
                step = when (event) {
                    // EnterPin maps to VERIFYING, Processing to AUTHORIZING, and every other event
                    // to CARD. PIN entry UI shows for every event except Processing.
                    TxnEvent.EnterPin -> PaymentStep.VERIFYING
                    TxnEvent.Processing -> PaymentStep.AUTHORIZING
                    else -> PaymentStep.CARD
                },
            )
    }

    /**
     * Unlike onEvent, this has no active-attempt check, so the result is always forwarded.
     */
    override fun onResult(result: TxnResult) {
        viewModel.finishPayment(
            reference = reference,
            amount = amount,
            type = type.name,
            cashier = cashierSnapshot,
            terminal = terminalStatus,
            result = result,
        )
    }
}
