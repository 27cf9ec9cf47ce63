/*
 * Holds one transfer intent's IDs, state, amount in minor units, payee bank details and
 * timestamps; the bank, payment-time and settlement fields may be null.
 */
package ng.com.gwabs.softpos.sdk

/** A transfer intent and its payment details. */
class TransferIntent(
    val intentId: String,
    val requestId: String,
    val state: TransferState,
    val amountMinor: Long,
    val currency: String,
    val accountNumber: String?,
    val accountName: String?,
    val bankName: String?,
    val bankCode: String?,
    val reference: String,
    val expiresAtEpochSeconds: Long,
    val paidAtEpochSeconds: Long?,
    val settledReference: String?,
) {
    /**
     * Prints only the state, so no ID, account detail or amount appears in the string.
     */
    override fun toString() = "TransferIntent(state=$state)"
}
