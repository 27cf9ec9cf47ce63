/*
 * Records a managed reversal outcome by having the domain apply rev.reversed and isPending to
 * tx.reference, returning the updated transaction.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.ui.SaleViewModel
import ng.com.gwabs.merchant.tms.ManagedCardReverseResult

suspend fun SaleViewModel.applyManagedReversal(
    tx: StoredTransaction,
    rev: ManagedCardReverseResult,
    isPending: Boolean,
): StoredTransaction? =
    domain().applyTeasyReversalResult(tx.reference, rev.reversed, isPending)
