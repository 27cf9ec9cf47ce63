package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantDeviceItem
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

/**
 * Fetches the merchant's device list. Delegates directly to
 * [MerchantWalletClient.fetchDevices].
 */
internal suspend fun fetchDevicesCall(
    baseUrl: String,
    token: String,
): WalletApiResult<List<MerchantDeviceItem>> = MerchantWalletClient.fetchDevices(baseUrl, token)
