/*
 * Records a finished payment through the domain service and returns the stored transaction. When
 * the outcome is known but the SDK reported an error with a reversal still pending, the SDK's
 * pending reversals are synced into the store. The record is then read again, so the returned
 * transaction reflects that sync.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.TxnResult

internal fun SaleViewModel.finishPaymentStored(
    reference: String,
    amount: Long,
    type: String,
    cashier: CashierAccount,
    effectiveTerminalId: String?,
    effectiveMerchantId: String?,
    result: TxnResult,
    intent: String?,
    overrideRrn: String?,
    overrideStan: String?,
    outcomeUnknown: Boolean,
): StoredTransaction? {
    val svc = domain()
    var txn = svc.recordTransactionResult(
        reference,
        amount,
        // ISO 4217 numeric code for NGN
        "566",
        type,
        cashier,
        effectiveTerminalId,
        effectiveMerchantId,
        result,
        intent,
        overrideRrn,
        overrideStan,
        outcomeUnknown = outcomeUnknown,
    )
    if (!outcomeUnknown && result is TxnResult.Error) {
        if (result.code == ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING) {
            svc.syncPendingReversals(SoftPos.pendingReversals())
            // Keeps the first record if the lookup by reference finds nothing.
            txn = svc.findTransaction(reference) ?: txn
        }
    }
    return txn
}
