/*
 * Suspending wrapper that passes only the base URL, with no token, to
 * MerchantWalletClient.fetchSupportedBanks.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun loadSupportedBanks(baseUrl: String) = MerchantWalletClient.fetchSupportedBanks(baseUrl)
