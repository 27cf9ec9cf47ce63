/*
 * Result of a bank account check, with separate verified and simulated flags.
 */
package ng.com.gwabs.merchant.tms

data class BankVerifyOutcome(
    val bankCode: String,
    val bankName: String,
    val accountNumber: String,
    val accountName: String,
    val verified: Boolean,
    val simulated: Boolean
)
