/*
 * Makes the same MerchantWalletClient.fetchDevices call as loadDevices, with the same base URL and
 * token.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun loadDevicesForRelease(baseUrl: String, token: String) = MerchantWalletClient.fetchDevices(baseUrl, token)
