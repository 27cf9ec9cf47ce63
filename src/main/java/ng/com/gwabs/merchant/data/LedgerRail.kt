/*
 * Sorts stored transaction type strings into the four rails the ledger can filter by.
 */
package ng.com.gwabs.merchant.data

/**
 * The rails the ledger distinguishes, expressed over the stored
 * `txnType` string.
 */
enum class LedgerRail {
    CARD,
    QR,
    RTP,
    TRANSFER;

    /**
     * Any unrecognised type lands in CARD, so a CARD filter also keeps those transactions.
     */
    companion object {
        /** Maps a stored txnType back to its rail. Unknown values fall back to
         *  CARD rather than throwing. */
        fun forType(type: String): LedgerRail = when (type) {
            "QR_PURCHASE" -> QR
            "RTP_PURCHASE" -> RTP
            "TRANSFER_PURCHASE" -> TRANSFER
            else -> CARD
        }
    }
}
