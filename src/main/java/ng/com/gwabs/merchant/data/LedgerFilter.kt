/*
 * Holds the ledger's optional filter criteria and checks one stored transaction against them. The
 * constructor rejects a start that is not before the end, so every constructed filter has a
 * non-empty window. matches applies scope, cashier, time, rail, status and search checks in turn,
 * and returns false at the first one that fails. It relies on LedgerRail.forType to put the
 * transaction type into a rail.
 */
package ng.com.gwabs.merchant.data

/**
 * How the ledger is narrowed. Every field is optional (null/empty =
 * "don't filter on this axis") and they compose with AND.
 */
data class LedgerFilter(
    /** Inclusive lower bound, epoch millis. Null = unbounded. */
    val startMs: Long? = null,
    /** EXclusive upper bound, epoch millis. Null = unbounded. */
    val endMs: Long? = null,
    /** Free text. Matches RRN, reference and cashier name/id by case-insensitive
     *  substring, or the last four PAN digits. Blank = ignore. */
    val search: String = "",
    /** Rail = which txnType buckets to include. Null = all rails. */
    val rail: LedgerRail? = null,
    /** Subset of outcomes. Empty = every status. */
    val statuses: Set<StoredTxnStatus> = emptySet(),
    /** Within-merchant terminal narrowing. Null = all terminals of this merchant. */
    val terminalId: String? = null,
    /** Merchant scope. [ignoreTerminalScope] skips both the merchant and the
     *  terminal scope checks. */
    val merchantId: String? = null,
    val ignoreTerminalScope: Boolean = false
) {
    /**
     * Equal bounds also fail, since a half-open window from 1000 to 1000 would hold nothing;
     * require reports this as IllegalArgumentException.
     */
    init {
        if (startMs != null && endMs != null) {
            require(startMs < endMs) { "Invalid date range" }
        }
    }

    /**
     * The pure in-memory matcher. It takes no Android types, so the whole
     * filter contract is JVM-unit-testable.
     */
    internal fun matches(tx: StoredTransaction, cashierId: String?): Boolean {
        if (!ignoreTerminalScope) {
            if (!MerchantDataGuard.scopeIdMatches(tx.merchantId, merchantId)) return false
            if (!MerchantDataGuard.scopeIdMatches(tx.terminalId, terminalId)) return false
        }
        // The cashierId argument comes from the caller, not from the filter, and must match
        // exactly; null skips this check.
        if (cashierId != null && tx.cashierId != cashierId) return false

        // Time bounds are half-open [start, end).
        if (startMs != null && tx.createdAtMs < startMs) return false
        // A transaction stamped exactly at endMs is left out.
        if (endMs != null && tx.createdAtMs >= endMs) return false

        if (rail != null && LedgerRail.forType(tx.txnType) != rail) return false
        if (statuses.isNotEmpty() && tx.status !in statuses) return false

        // Trimming means a whitespace-only search is treated as blank.
        val term = search.trim()
        if (term.isNotEmpty()) {
            val hit = listOfNotNull(tx.rrn, tx.reference, tx.cashierName, tx.cashierId)
                .any { it.contains(term, ignoreCase = true) }
            // A four-digit term is compared against the final four characters
            // of the masked PAN only.
            val panHit = term.length == 4 && term.all { it in '0'..'9' } &&
                tx.maskedPan?.takeLast(4) == term
            // Either a text hit or a PAN hit keeps the transaction.
            if (!hit && !panHit) return false
        }
        return true
    }
}
