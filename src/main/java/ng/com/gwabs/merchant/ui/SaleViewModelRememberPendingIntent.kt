/*
 * Stores a pending transaction intent through the domain layer and returns the stored record.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.softpos.sdk.TerminalStatus

internal suspend fun SaleViewModel.rememberPendingIntentRecord(
    reference: String,
    intentId: String,
    amount: Long,
    type: String,
    cashier: CashierAccount,
    terminal: TerminalStatus,
): StoredTransaction? {
    // Only terminalId and merchantId are taken from the terminal status. Its other fields are not
    // passed on.
    return domain().recordPendingIntent(
        reference = reference,
        intentId = intentId,
        amountMinor = amount,
        txnType = type,
        cashier = cashier,
        terminalId = terminal.terminalId,
        merchantId = terminal.merchantId,
    )
}
