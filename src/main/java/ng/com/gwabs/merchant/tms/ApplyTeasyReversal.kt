/*
 * Applies a Teasy reversal outcome through the same domain call as the managed path, returning the
 * updated transaction.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.ui.SaleViewModel
import ng.com.gwabs.merchant.tms.TeasyReversalResult

suspend fun SaleViewModel.applyTeasyReversal(
    tx: StoredTransaction,
    rev: TeasyReversalResult,
    isPending: Boolean,
): StoredTransaction? = domain().applyTeasyReversalResult(tx.reference, rev.reversed, isPending)
