/*
 * Records a transfer request for a sale. It does so only when the cashier is still active and
 * unlocked and the terminal reports both a terminal id and a merchant id. Otherwise it returns
 * null.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.softpos.sdk.SoftPos

internal suspend fun SaleViewModel.saveTransferRequest(
    actor: CashierAccount,
    reference: String,
    requestId: String,
    amount: Long,
): StoredTransaction? {
    val svc = domain()
    val terminal = SoftPos.status()
    val operator = svc.findActiveUnlockedOperator(actor.id)
    if (operator != null && terminal.terminalId != null && terminal.merchantId != null) {
        // runCatching turns any exception from recording into a null result.
        return runCatching {
            svc.recordTransferRequest(
                reference = reference,
                requestId = requestId,
                amountMinor = amount,
                currency = "566",
                cashier = operator,
                terminalId = terminal.terminalId,
                merchantId = terminal.merchantId,
            )
        }.getOrNull()
    } else {
        return null
    }
}
