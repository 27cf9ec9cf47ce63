/*
 * Applies a gateway operation status to a stored transaction on the IO dispatcher, then reloads
 * the store. The UI state changes only if the same cashier is still active.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.softpos.sdk.OperationStatusResult
import ng.com.gwabs.softpos.sdk.PaymentRail

/**
 * Card operations are matched by request ID, QR and RTP operations by intent ID; null when the
 * stored row does not match.
 */
private fun SaleViewModel.updatedSelectedTransaction(
    rail: PaymentRail,
    tx: StoredTransaction,
    id: String,
    result: OperationStatusResult,
): StoredTransaction? =
    if (rail == PaymentRail.CARD) {
        domain().applyReportedStatus(tx.reference, id, result)
    } else {
        domain().applyIntentStatus(tx.reference, id, result)
    }

internal suspend fun SaleViewModel.CheckSelectedOperationListener(
    actor: CashierAccount,
    tx: StoredTransaction,
    result: OperationStatusResult,
    rail: PaymentRail,
    id: String,
) {
    try {
        val updated = withContext(Dispatchers.IO) {
            updatedSelectedTransaction(rail, tx, id, result)
        }
        refreshFromStore()
        // If the cashier switched during the IO call, the selection and banner stay untouched. The
        // store refresh above still runs.
        if (activeCashier?.id == actor.id) {
            if (selectedTx?.reference == tx.reference && updated != null) {
                selectedTx = updated
            }
            // The enum name becomes lowercase words, so a state named FOO_BAR shows as "foo bar".
            statusBanner = "Gateway status: ${result.state.name.lowercase().replace('_', ' ')}"
        }
    } finally {
        // This runs in finally, so actionLoading is cleared even when the update throws.
        actionLoading = null
    }
}
