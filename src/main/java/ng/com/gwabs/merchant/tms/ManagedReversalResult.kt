/*
 * Asks the managed adapter to reverse the transaction by its reference, sending a blank rrn as
 * null, and turns any thrown exception into a failed Result.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.ui.SaleViewModel
import ng.com.gwabs.merchant.tms.ManagedCardReverseResult

suspend fun SaleViewModel.managedReversalResult(
    baseUrl: String,
    token: String,
    tx: StoredTransaction,
    rrn: String,
): Result<ManagedCardReverseResult> =
    runCatching {
        tmsLab.managedAdapter.reverse(
            baseUrl,
            token,
            tx.reference,
            rrn.takeIf { it.isNotBlank() },
        )
    }
