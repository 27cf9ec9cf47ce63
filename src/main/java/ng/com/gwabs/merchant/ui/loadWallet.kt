/*
 * Suspending pass-through to MerchantWalletClient.fetchWallet, so the inferred return type follows
 * that call.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun loadWallet(baseUrl: String, token: String) = MerchantWalletClient.fetchWallet(baseUrl, token)
