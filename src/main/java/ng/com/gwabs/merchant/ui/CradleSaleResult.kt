/*
 * Completes a cradle sale from its durable outcome. Keys are refreshed first if the session
 * expired, and every outcome field goes to finishPayment. Only after that is any clearing job
 * awaited and its result applied.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Deferred
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.TerminalStatus

/**
 * Awaits the durable cradle sale outcome, finishes the payment with it and then
 * applies the pending clearing result, if there is one.
 */
internal suspend fun SaleViewModel.onCradleResult(
    durable: Deferred<SaleViewModel.CradleSaleOutcome>,
    reference: String,
    amount: Long,
    cashierSnapshot: CashierAccount,
    terminalStatus: TerminalStatus,
    payload: EncryptedTransactionPayload,
    accountLabel: String,
    ) {
    val outcome = durable.await()
    if (outcome.sessionExpired) refreshKeysAfterSessionExpiry()
    val run = outcome.record
    // cotConfirmed becomes false when the outcome carries a clearing id and null when it does
    // not.
    finishPayment(
        reference,
        amount,
        "PURCHASE",
        cashierSnapshot,
        terminalStatus,
        outcome.result,
        payload.terminalId,
        payload.merchantId,
        outcome.rrn,
        outcome.stan,
        outcome.detail,
        outcome.telemetryDetail,
        outcome.responseCode,
        outcome.responseLabel,
        pendingCot = outcome.cot,
        cotConfirmed = outcome.cot?.let { false },
        accountTypeLabelOverride = accountLabel,
        outcomeUnknown = outcome.outcomeUnknown,
        cotInFlight = outcome.cotJob != null,
        recorded = run,
    )
    // With no clearing job there is nothing left to apply, which matches cotInFlight being
    // false.
    val cotJob = outcome.cotJob ?: return
    // This reference is null when no durable record was kept.
    val s = run?.stored?.reference
    applyCotResult(s, cotJob.await(), false)
}
