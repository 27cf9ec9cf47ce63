/*
 * Wraps cradle sale authorization so that any thrown failure becomes an outcome-unknown result
 * instead of an exception. The result keeps the tap's RRN and STAN so the payment can be checked
 * with the bank before charging again.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.TxnResult

internal suspend fun SaleViewModel.awaitCradleSaleDurable(
    host: MerchantApp,
    adapter: CradleTmsSampleAdapter,
    reference: String,
    amount: Long,
    payload: EncryptedTransactionPayload,
    cashierSnapshot: CashierAccount,
    baseUrlAtTap: String,
    sessionTokenAtTap: String,
    effectiveSerial: String,
    ): SaleViewModel.CradleSaleOutcome =
    try {
        // Every Throwable from authorization, cancellation included, is caught below and turned
        // into an outcome.
        authorizeCradleSale(host, adapter, reference, amount, payload, cashierSnapshot,
            baseUrlAtTap, sessionTokenAtTap, effectiveSerial)
    } catch (e: Throwable) {
        // Any failure leaves the payment state unknown; report it without allowing a retry.
        val detail = "Payment status unknown \u2014 do not retry. Check with the bank/TMS using RRN " +
                payload.rrn + " before charging again."
        // Authorization threw, so no host response is available here. Only the payload's RRN and
        // STAN identify the payment, and outcomeUnknown tells finishPayment to treat it as
        // unresolved.
        SaleViewModel.CradleSaleOutcome(
            result = TxnResult.Error(
                reference,
                ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING,
            ),
            record = SaleViewModel.RecordedSale(null, true, detail),
            detail = detail, responseLabel = "OUTCOME UNKNOWN \u00b7 Verify with bank",
            telemetryDetail = "OUTCOME UNKNOWN \u00b7 Verify with bank",
            rrn = payload.rrn, stan = payload.stan, outcomeUnknown = true,
        )
    }
