/*
 * Suspending pass-through of base URL and token to MerchantWalletClient.fetchDevices, returning
 * its result unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun loadDevices(baseUrl: String, token: String) = MerchantWalletClient.fetchDevices(baseUrl, token)
