/*
 * Waits for the background authorization of a sale and hands its outcome, together with the
 * tap-time context, to finishPayment to record the sale.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Deferred
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.TerminalStatus

internal suspend fun SaleViewModel.finishManagedSale(
    durable: Deferred<SaleViewModel.CradleSaleOutcome>,
    reference: String,
    amount: Long,
    cashierSnapshot: CashierAccount,
    terminalStatus: TerminalStatus,
    payload: EncryptedTransactionPayload,
    accountLabel: String,
) {
    // Suspends until the appScope work completes. Cancelling the caller cancels only this wait,
    // not the deferred. If the deferred failed, await rethrows that failure here.
    val outcome = durable.await()
    // Terminal and merchant IDs come from the encrypted payload here, unlike the read-error path.
    // Each outcome field feeds both the displayed text and its matching override.
    finishPayment(
        reference = reference,
        amount = amount,
        type = "PURCHASE",
        cashier = cashierSnapshot,
        terminal = terminalStatus,
        result = outcome.result,
        overrideTerminalId = payload.terminalId,
        overrideMerchantId = payload.merchantId,
        overrideRrn = outcome.rrn,
        overrideStan = outcome.stan,
        detailOverride = outcome.detail,
        telemetryDetailOverride = outcome.telemetryDetail,
        responseCodeOverride = outcome.responseCode,
        responseLabelOverride = outcome.responseLabel,
        accountTypeLabelOverride = accountLabel,
        outcomeUnknown = outcome.outcomeUnknown,
        recorded = outcome.record,
    )
}
