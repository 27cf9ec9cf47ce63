/*
 * Waits for a deferred sale outcome and reports it to the view model as a finished purchase. The
 * terminal and merchant IDs come from the encrypted payload. The response code, label, rrn, stan,
 * detail, telemetry, unknown-outcome flag and sale record are passed on from the outcome as they
 * are.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Deferred

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.TerminalStatus

class ChargeViaTeasyOnResult(private val durable: Deferred<SaleViewModel.CradleSaleOutcome>, private val viewModel: SaleViewModel, private val reference: String, private val amount: Long, private val cashierSnapshot: CashierAccount?, private val terminalStatus: TerminalStatus?, private val payload: EncryptedTransactionPayload, private val accountLabel: String)
{
    suspend fun finish() {
        // await suspends until the sale work completes; if that work failed, its exception is
        // rethrown here and finishPayment is skipped.
        val started = durable.await()
        val result = started
        viewModel.finishPayment(
            reference = reference,
            amountKobo = amount,
            mode = "PURCHASE",
            cashierSnapshot = cashierSnapshot,
            terminalStatus = terminalStatus,
            result = result.result,
            tidAtTap = payload.terminalId,
            midAtTap = payload.merchantId,
            rrn = result.rrn, stan = result.stan, message = result.detail,
            telemetryDetail = result.telemetryDetail,
            responseCode = result.responseCode, responseLabel = result.responseLabel,
            paymentMethodLabel = accountLabel,
            outcomeUnknown = result.outcomeUnknown,
            gwabsSaleRecord = result.record,
        )
    }
}
