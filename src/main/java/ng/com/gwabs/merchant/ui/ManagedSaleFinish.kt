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
        amountKobo = amount,
        txType = "PURCHASE",
        cashier = cashierSnapshot,
        terminalStatus = terminalStatus,
        txn = outcome.result,
        terminalId = payload.terminalId,
        merchantId = payload.merchantId,
        rrn = outcome.rrn,
        stan = outcome.stan,
        responseCode = outcome.detail,
        responseMessage = outcome.telemetryDetail,
        responseCodeOverride = outcome.responseCode,
        responseMessageOverride = outcome.responseLabel,
        accountType = accountLabel,
        trusted = outcome.outcomeUnknown,
        recorded = outcome.record,
    )
}
