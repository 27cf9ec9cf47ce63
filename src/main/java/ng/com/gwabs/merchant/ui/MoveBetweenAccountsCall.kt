/*
 * Passes a transfer between two accounts, with amount in minor units, narration, idemp, PIN and
 * password, unchanged to MerchantWalletClient.moveBetweenAccounts and returns its result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun moveBetweenAccountsCall(
    baseUrl: String, token: String, fromAccountId: String, toAccountId: String,
    amountMinor: Long, narration: String, idemp: String,
    transactionPin: String?, password: String?,
) = MerchantWalletClient.moveBetweenAccounts(baseUrl, token, fromAccountId, toAccountId,
    amountMinor, narration, idemp, transactionPin, password)
