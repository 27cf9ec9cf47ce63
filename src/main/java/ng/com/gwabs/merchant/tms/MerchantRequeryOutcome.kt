/*
 * Immutable requery result: a found flag, transaction identifiers, amount in minor units, status
 * and wallet-settlement details.
 */
package ng.com.gwabs.merchant.tms

data class MerchantRequeryOutcome(
    val found: Boolean,
    val partnerId: String,
    val source: String,
    val reference: String,
    val rrn: String,
    val amountMinor: Long,
    val currency: String,
    val status: String,
    val settledToWallet: Boolean,
    val settlementReference: String,
    val confirmation: String,
    val timestampEpochSeconds: Long,
)
