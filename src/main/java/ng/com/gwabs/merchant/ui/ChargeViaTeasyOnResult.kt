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

internal class ChargeViaTeasyOnResult(private val durable: Deferred<SaleViewModel.CradleSaleOutcome>, private val viewModel: SaleViewModel, private val reference: String, private val amount: Long, private val cashierSnapshot: CashierAccount, private val terminalStatus: TerminalStatus, private val payload: EncryptedTransactionPayload, private val accountLabel: String)
{
    suspend fun finish() {
        // await suspends until the sale work completes; if that work failed, its exception is
        // rethrown here and finishPayment is skipped.
        val started = durable.await()
        val result = started
        viewModel.finishPayment(
            reference = reference,
            amount = amount,
            type = "PURCHASE",
            cashier = cashierSnapshot,
            terminal = terminalStatus,
            result = result.result,
            overrideTerminalId = payload.terminalId,
            overrideMerchantId = payload.merchantId,
            overrideRrn = result.rrn, overrideStan = result.stan, detailOverride = result.detail,
            telemetryDetailOverride = result.telemetryDetail,
            responseCodeOverride = result.responseCode, responseLabelOverride = result.responseLabel,
            accountTypeLabelOverride = accountLabel,
            outcomeUnknown = result.outcomeUnknown,
            recorded = result.record,
        )
    }
}
