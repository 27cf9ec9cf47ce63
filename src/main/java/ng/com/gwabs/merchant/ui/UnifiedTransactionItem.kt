/*
 * Immutable model for one row of the merged transaction history. Money fields are Long values in
 * minor units, so 150000 means 1,500.00 in a two-decimal currency. localTx points back to the
 * stored record when there is one, and sourcePriority defaults to 0.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.StoredTransaction

data class UnifiedTransactionItem(
    val id: String,
    val reference: String,
    val title: String,
    val subtitle: String,
    val counterparty: String,

    val amountMinor: Long,
    val feeMinor: Long = 0L,
    val balanceAfterMinor: Long? = null,

    val isCredit: Boolean,
    val category: UnifiedTxnCategory,
    val statusLabel: String,
    val statusTone: String,
    val timestampMs: Long,
    val needsAction: Boolean = false,
    val railBadge: String,

    val narration: String = "",
    val bankName: String? = null,
    val accountNumber: String? = null,
    val rrn: String? = null,
    val maskedPan: String? = null,

    val localTx: StoredTransaction? = null,
    val sourcePriority: Int = 0
)
