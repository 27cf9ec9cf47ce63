/*
 * Forwards base URL, token and fingerprint to MerchantWalletClient.releaseDevice, and the declared
 * type fixes its result as WalletApiResult<Unit>.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun releaseDeviceResult(baseUrl: String, token: String, fingerprint: String): WalletApiResult<Unit> =
    MerchantWalletClient.releaseDevice(baseUrl, token, fingerprint)
