/*
 * Saves a transfer on the IO dispatcher. It then drops the result if the sale went stale, ends as
 * a recoverable failure when nothing was saved, or hands the saved record to syncTransfer.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction

private suspend fun SaleViewModel.chargeTransfer(
    generation: Long,
    actor: CashierAccount,
    amount: Long,
    reference: String,
    requestId: String,

    ) {
    val saved =
        withContext(Dispatchers.IO) {
            saveTransferRequest(actor, reference, requestId, amount)
        }
    // Drop the result if a newer transfer started, the cashier changed or the app left the foreground.
    if (
        generation != transferGeneration ||
        activeCashier?.id != actor.id ||
        !isAppInForeground
    ) {
        return
    }
    // A null from saveTransfer means nothing was stored, so the sale ends here as recoverable
    // instead of syncing.
    if (saved == null) {
        state = SaleState.Done(amount, OutcomeKind.RECOVERABLE, "Collection unavailable",
            "Check terminal activation and operator access before retrying.", null)
        return
    }
    syncTransfer(saved)
}
