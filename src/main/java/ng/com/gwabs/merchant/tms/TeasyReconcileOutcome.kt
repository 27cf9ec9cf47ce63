package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.StoredTransaction

/**
 * Outcome of one status reconcile: the record after the reconcile and the
 * status result it was based on.
 */
data class TeasyReconcileOutcome(
    val reference: String,
    val updated: StoredTransaction,
    val status: TeasyStatusResult,
)
