/*
 * Computes a transaction's signed contribution to a ledger total. Only the two approved statuses
 * count: refunds subtract and the listed purchase types add, so an approved refund of 5000 yields
 * -5000, and unlisted types yield 0.
 */
package ng.com.gwabs.merchant.data

/** Signed net amount of a transaction.
 *
 *    APPROVED / APPROVED_NOT_REVERSED → REFUND: − amountMinor
 *    APPROVED / APPROVED_NOT_REVERSED → purchase-type transactions: + amountMinor
 *    anything else → 0
 */
fun StoredTransaction.netAmountMinor(): Long = when (status) {
    StoredTxnStatus.APPROVED,
    StoredTxnStatus.APPROVED_NOT_REVERSED -> when (txnType) {
        "REFUND" -> -amountMinor
        in setOf(
            "PURCHASE",
            "QR_PURCHASE",
            "RTP_PURCHASE",
            "TRANSFER_PURCHASE",
            "PRE_AUTH_COMPLETION",
        ) -> amountMinor
        else -> 0L
    }
    else -> 0L
}
