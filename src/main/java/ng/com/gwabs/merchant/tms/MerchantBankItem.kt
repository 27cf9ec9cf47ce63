/*
 * One bank the wallet can pay out to, as the supported-banks list gives it: its code and name.
 */
package ng.com.gwabs.merchant.tms

data class MerchantBankItem(
    val code: String,
    val name: String,
)
