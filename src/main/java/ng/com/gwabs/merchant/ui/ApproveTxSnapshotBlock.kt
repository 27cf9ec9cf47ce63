/*
 * Looks up a stored transaction by ref via domain(), or null.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.StoredTransaction

internal fun SaleViewModel.approveTxSnapshotBlock(ref: String): StoredTransaction? =
    domain().findTransaction(ref)
