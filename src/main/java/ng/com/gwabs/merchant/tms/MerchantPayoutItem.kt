/*
 * Holds one payout immutably: Long amounts, destination bank account, references, status and a
 * simulated flag.
 */
package ng.com.gwabs.merchant.tms

data class MerchantPayoutItem(
    val payoutId: String,
    val idempotencyKey: String? = null,
    val amountMinor: Long,
    val feeMinor: Long,
    val netAmountMinor: Long,
    val bankCode: String,
    val bankName: String,
    val accountNumber: String,
    val accountName: String,
    val reference: String,
    val providerRef: String,
    val status: String,
    val settledAtEpochSeconds: Long,
    val simulated: Boolean
)
