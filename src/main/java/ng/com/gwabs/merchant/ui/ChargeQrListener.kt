/*
 * Relays dynamic-QR sale events from the SoftPos SDK into SaleViewModel state and hands the final
 * result to finishPayment. Each instance is bound to one attempt reference, along with the amount,
 * cashier snapshot and terminal status verified before the QR request. Later records use those
 * captured values rather than re-reading them.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.QrTxnEvent
import ng.com.gwabs.softpos.sdk.QrTxnListener
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TxnResult

internal class ChargeQrListener(
    private val viewModel: SaleViewModel,
    private val reference: String,
    private val amount: Long,
    private val cashierSnapshot: CashierAccount,
    private val terminalStatus: TerminalStatus,
) : QrTxnListener {
    override fun onEvent(event: QrTxnEvent) {
        // Any SDK event counts as session activity while the app is in the foreground, even one
        // from a stale attempt.
        if (viewModel.isAppInForeground) viewModel.touchSession()
        // Events from an attempt that is no longer the active one are dropped, so an old QR cannot
        // overwrite the current screen.
        if (viewModel.activeAttempt != reference) return
        when (event) {
            QrTxnEvent.CreatingCode ->
                viewModel.state = SaleState.InProgress(amount, "Generating dynamic QR…")
            is QrTxnEvent.QrReady -> {
                // Stores the intent id under the QR_PURCHASE flow kind before the scan screen
                // appears.
                viewModel.rememberPendingIntent(
                    reference = reference,
                    intentId = event.intentId,
                    amount = amount,
                    type = "QR_PURCHASE",
                    cashier = cashierSnapshot,
                    terminal = terminalStatus,
                )
                viewModel.state =
                    SaleState.AwaitingQrScan(
                        amount,
                        event.qrPayload,
                        event.intentId,
                        event.expiresAtEpochSeconds,
                    )
            }
        }
    }

    /**
     * Unlike onEvent, results are passed on without checking activeAttempt, together with this
     * listener's reference.
     */
    override fun onResult(result: TxnResult) {
        viewModel.finishPayment(
            reference,
            amount,
            "QR_PURCHASE",
            cashierSnapshot,
            terminalStatus,
            result,
        )
    }
}
